/*
 * Ends a UI session by redirecting to the post_logout_redirect_uri parameter, but only when that
 * target stays on the host of the current request; any other target gets a 400 with no redirect.
 */
package com.solderia.broker.webui;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Controller
@RequestMapping("/connect")
public class LogoutController {

    @GetMapping("/endsession")
    public void endsession(@RequestParam(name = "post_logout_redirect_uri") String redirectUri, HttpServletResponse response) throws IOException {
        if (!isSameHostTarget(redirectUri)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        response.sendRedirect(redirectUri);
    }

    /**
     * Accepts a relative reference with no scheme and no authority, such as /ui/login, or an
     * absolute http or https URI whose host equals the request host, ignoring case; ports are not
     * compared. A scheme-relative //host/path fails because it has a host but no scheme, and an
     * unparsable value fails too.
     */
    private static boolean isSameHostTarget(String redirectUri) {
        URI target;
        try {
            target = new URI(redirectUri);
        } catch (URISyntaxException e) {
            return false;
        }
        if (target.getHost() == null) {
            return target.getScheme() == null && target.getRawAuthority() == null && !redirectUri.startsWith("//");
        }
        String scheme = target.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String requestHost = ServletUriComponentsBuilder.fromCurrentRequest().build().getHost();
        return target.getHost().equalsIgnoreCase(requestHost);
    }
}
