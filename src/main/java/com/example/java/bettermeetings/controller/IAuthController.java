package com.example.java.bettermeetings.controller;

/**
 * Interface for AuthenticatedControllers.
 */
public interface IAuthController {

}
