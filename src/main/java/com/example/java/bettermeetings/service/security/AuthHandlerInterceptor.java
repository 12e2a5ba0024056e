package com.example.java.bettermeetings.service.security;

import com.example.java.bettermeetings.controller.IAuthController;
import com.example.java.bettermeetings.service.auth.AuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets a request reach a controller that implements IAuthController only with a valid
 * authorization; otherwise sign-in starts and the request stops here.
 */
@Component
public class AuthHandlerInterceptor implements HandlerInterceptor {

  @Autowired
  private AuthService authService;

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception {
    if (!(handler instanceof HandlerMethod)
        || !IAuthController.class.isAssignableFrom(((HandlerMethod) handler).getBeanType())) {
      return true;
    }
    // authorize returns at once for a valid token, else it redirects to sign-in and commits the response.
    authService.authorize(request, response);
    return !response.isCommitted();
  }
}
