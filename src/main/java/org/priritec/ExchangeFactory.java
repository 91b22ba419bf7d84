/*
 * Creates a DefaultExchangeFilter for each request; the idle timeout and the retry count are both
 * 0.
 */
package org.priritec;

public class ExchangeFactory {


    public ExchangeFilter createHandler(HttpRequest request, ChannelContext ctx) {
               return new DefaultExchangeFilter(request, ctx);
    }


    public int getIdleTimeout() {
        return 0;
    }


    public int getMaxRetries() {
        return 0;
    }
}
