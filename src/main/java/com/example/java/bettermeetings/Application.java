/*
 * Starts the Spring Boot application, scanning the bettermeetings package so its controllers,
 * services and configuration become beans.
 */
package com.example.java.bettermeetings;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point.
 */
@SpringBootApplication(scanBasePackages = "com.example.java.bettermeetings")
public class Application {
  public static void main(String[] args) {
    SpringApplication.run(Application.class, args);
  }
}
