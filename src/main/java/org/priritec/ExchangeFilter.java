/*
 * Contract for filtering requests and responses and for building responses or errors.
 */
package org.priritec;

public interface ExchangeFilter {

    HttpObject filterRequest(HttpObject exchange);

    HttpResponse buildResponse(HttpObject exchange);

    HttpResponse buildError(HttpObject exchange);

    HttpObject filterResponse(HttpObject exchange);

}
