/*
 * One area of the middleware stand-in, named after the middleware manager it plays (connectManager,
 * historyMgr, participantManager...): it registers the handlers of that manager's scripts, its
 * synchronous evaluations, its peer actions and its files (Areas.Registry), and pushes what the app
 * expects from it after the sign-in without asking (middleware.md 1.4).
 */
package com.lorrero.host;

public interface Area {

    void register(Areas.Registry registry);

    /** Called on each area, in the order of Areas.LIST, once a page has signed in. */
    default void signedIn(MiddlewarePage page) {
    }
}
