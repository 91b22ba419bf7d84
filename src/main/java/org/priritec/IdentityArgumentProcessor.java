package org.priritec;

/**
 * Parser that leaves the argument tokens unchanged.
 */
public final class IdentityArgumentProcessor
    extends BasicArgumentParser {

    /**
     * Tokens are parsed exactly as given; the same array is returned.
     */
    @Override
    protected final String[] preprocessArguments(String[] arguments) {
        return arguments;
    }

}
