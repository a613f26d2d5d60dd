package com.elverel.app.searchservice;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet answering health checks.
 * Returns 200 when the service is running.
 */
public class SearchServiceServlet extends HttpServlet {

    /**
     * Always 200 with an empty body; reaching the servlet is the whole check.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
    }

}
