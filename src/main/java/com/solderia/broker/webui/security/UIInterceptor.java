/*
 * Guards every request of the configuration UI: a call passes only with a token that TokenContainer
 * issued through /api/new-token (which answers loopback callers only), sent as
 * "Authorization: Bearer <token>"; any other call gets 401 Unauthorized. Let through without a
 * token: /api/new-token itself, the logout redirect (a browser navigation, which carries no
 * header), CORS preflights (no handler runs) and error dispatches (so a rejected call still gets
 * its error body).
 */
package com.solderia.broker.webui.security;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.UrlPathHelper;

public class UIInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(UIInterceptor.class);

    private static final String BEARER = "Bearer ";
    private static final String NEW_TOKEN_PATH = "/api/new-token";
    private static final String LOGOUT_PATH = "/connect/endsession";

    @Autowired
    TokenContainer tokenContainer;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (request.getDispatcherType() == DispatcherType.ERROR || CorsUtils.isPreFlightRequest(request)) {
            return true;
        }
        String path = UrlPathHelper.defaultInstance.getPathWithinApplication(request);
        if (NEW_TOKEN_PATH.equals(path) || LOGOUT_PATH.equals(path)) {
            return true;
        }
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        String token = null;
        if (authorization != null && StringUtils.startsWithIgnoreCase(authorization, BEARER)) {
            token = authorization.substring(BEARER.length()).trim();
        }
        if (tokenContainer.isValid(token)) {
            return true;
        }
        logger.debug("Rejected {} {} from {}: no valid access token", request.getMethod(), path, request.getRemoteAddr());
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "A valid access token is required");
        return false;
    }
}
