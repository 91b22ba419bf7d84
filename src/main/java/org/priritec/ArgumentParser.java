package org.priritec;

/**
 * Argument processor interface which turns an array of command line argument tokens into a ParsedCommandLine.
 */
public interface ArgumentParser {
    /**
     * Parses the given array of command line arguments tokens.
     *
     * @param options the known options
     * @param arguments the command line to parse
     * @return the parse result
     */
    ParsedCommandLine parse(OptionSet options, String[] arguments)
        throws OptionAlreadySelectedException, MissingOptionArgumentException, MissingRequiredOptionException, UnknownOptionException;
}
