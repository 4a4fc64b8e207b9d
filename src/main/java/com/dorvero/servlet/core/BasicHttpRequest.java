package com.dorvero.servlet.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Http-запрос, который сервлеты читают в методах serve и при подсчете хэша.
 */
public class BasicHttpRequest extends HttpServletRequestWrapper {

	public BasicHttpRequest(HttpServletRequest req) {
		super(req);
	}
}
