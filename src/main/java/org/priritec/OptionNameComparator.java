/*
 * Orders command options by key without regard to case, so keys "b" and "A" sort as "A" then "b".
 */
package org.priritec;

import java.util.Comparator;

final class OptionNameComparator
    implements Comparator {

    /**
     * {@inheritDoc}
     */
    @Override
    public final int compare(Object first, Object second) {
        CommandOption firstOption = (CommandOption)first;
        CommandOption secondOption = (CommandOption)second;
        return firstOption.getKey().compareToIgnoreCase(secondOption.getKey());
    }

    private OptionNameComparator() {
    }

    /**
     * The byte argument is ignored; construction just delegates to the private constructor.
     */
    OptionNameComparator(byte marker) {
        this();
    }

}
