/*
 * Pass-through ExchangeFilter: both filter methods return the given object unchanged, and both
 * build methods return null. The request and channel context are only kept in protected fields.
 */
package org.priritec;

public class DefaultExchangeFilter implements ExchangeFilter {

    protected final HttpRequest request;
    protected final ChannelContext context;

    public DefaultExchangeFilter(HttpRequest request, ChannelContext ctx) {

        this.request = request;
        this.context = ctx;

    }

    @Override
    public HttpResponse buildError(HttpObject e) {
        return null;
    }

    @Override
    public HttpObject filterRequest(HttpObject e) {

       return e;
    }


    @Override
    public HttpResponse buildResponse(HttpObject e) {

        return null;
    }

    @Override
    public HttpObject filterResponse(HttpObject e) {
        return e;
    }
}
