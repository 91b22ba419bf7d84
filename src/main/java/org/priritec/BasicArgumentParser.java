package org.priritec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * Basic parser for argument arrays.
 * Subclasses can alter the way an argument array is interpreted by adding additional preprocessing.
 */
public abstract class BasicArgumentParser
    implements ArgumentParser {

    private ParsedCommandLine result;

    private OptionSet options;

    private List requiredOptions;

    /**
     * {@inheritDoc}
     */
    @Override
    public final ParsedCommandLine parse(OptionSet optionSet, String[] arguments)
        throws OptionAlreadySelectedException, MissingOptionArgumentException, MissingRequiredOptionException, UnknownOptionException {
        // Becomes true at "--"; every later token except another "--" is added as a positional
        // argument.
        boolean forcedPositional = false;
        // Parsed options are clones of these, so values left from an earlier parse must not carry
        // over.
        for (CommandOption option : (List<CommandOption>) optionSet.getOptions()) {
            option.clearValues();
        }
        options = optionSet;
        // This is a copy because keys and groups are removed as they are seen; whatever remains
        // after parsing is reported as missing.
        requiredOptions = new ArrayList(optionSet.getRequiredOptions());
        result = new ParsedCommandLine();

        String[] tokens = arguments == null ? new String[0] : arguments;
        ListIterator iterator = Arrays.asList(this.preprocessArguments(tokens)).listIterator();
        while (iterator.hasNext()) {
            String token = (String)iterator.next();
            if ("--".equals(token)) {
                forcedPositional = true;
            } else
            if ("-".equals(token) || !token.startsWith("-")) {
                result.addArgument(token);
            } else
            if (options.hasOption(token)) {
                // The clone receives this parse's values, keeping them on a per-result copy.
                CommandOption option = (CommandOption)options.getOption(token).clone();
                if (option.isRequired()) {
                    requiredOptions.remove(option.getKey());
                }
                if (options.getGroup(option) != null) {
                    CommandOptionGroup group = options.getGroup(option);
                    if (group.isRequired()) {
                        requiredOptions.remove(group);
                    }
                    group.setSelected(option);
                }
                if (option.hasArgument()) {
                    this.collectValues(option, iterator);
                }
                result.addOption(option);
            } else {
                // A token starting with "-" that the option set does not know stops the parse.
                throw new UnknownOptionException(new StringBuffer("Unrecognized option: ").append(token).toString(), token);
            }
            if (!forcedPositional) continue;
            // after "--" every remaining token is a plain argument
            while (iterator.hasNext()) {
                String remaining = (String)iterator.next();
                // Further "--" tokens are dropped rather than added as arguments.
                if ("--".equals(remaining)) continue;
                result.addArgument(remaining);
            }
        }
        // With null defaults nothing is added; only the required-option check below has an effect.
        this.applyDefaults((Properties)null);
        if (!requiredOptions.isEmpty()) {
            throw new MissingRequiredOptionException(requiredOptions);
        }
        return result;
    }

    /**
     * Applies defaults from a Properties to all unset options.
     *
     * @param defaults the source of additional default option values
     */
    private void applyDefaults(Properties defaults) {
        if (defaults != null) {
            Enumeration<?> names = defaults.propertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement().toString();
                if (result.hasOption(name)) continue;
                CommandOption option = options.getOption(name);
                String value = defaults.getProperty(name);
                if (option.hasArgument()) {
                    if (option.getValues() == null || option.getValues().length == 0) {
                        try {
                            option.addValue(value);
                        }
                        catch (RuntimeException e) {
                            // values that cannot be added are ignored
                        }
                    }
                } else
                if (!"yes".equalsIgnoreCase(value) && !"true".equalsIgnoreCase(value) && !"1".equalsIgnoreCase(value)) {
                    // A flag property whose value is not yes, true or 1 (any case) ends the whole
                    // defaults pass, not just this entry.
                    return;
                }
                result.addOption(option);
            }
        }
    }

    /**
     * Consumes all tokens which can be used as an argument for an option requiring an argument.
     * @param anOption the option to provide the arguments to if possible
     * @param iterator the argument token iterator to iterate forward unclaimed arguments
     * @throws MissingOptionArgumentException in case the argument could not be provided
     */
    private void collectValues(CommandOption anOption, ListIterator iterator) throws MissingOptionArgumentException {
        while (iterator.hasNext()) {
            String token = (String)iterator.next();
            // Collection stops at the next known option and steps back so the main loop reads it.
            // An unknown token such as "-5" is taken as a value.
            if (options.hasOption(token) && token.startsWith("-")) {
                iterator.previous();
                break;
            }
            try {
                anOption.addValue(TokenUtil.stripQuotes(token));
            } catch (RuntimeException e) {
                iterator.previous();
                break;
            }
        }
        // An option that collected no values fails unless its argument is optional.
        if (anOption.getValues() == null && !anOption.hasOptionalArgument()) {
            throw new MissingOptionArgumentException(anOption);
        }
    }

    /**
     * Preprocesses an array of argument tokens before they are parsed.
     *
     * @param arguments the original command line arguments provided
     * @return the processed command line arguments
     */
    protected abstract String[] preprocessArguments(String[] arguments);

}
