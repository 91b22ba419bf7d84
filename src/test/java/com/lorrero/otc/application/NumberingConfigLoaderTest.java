/*
 * Tests the numbering rules library after pointing its config loader at the application, then
 * checks the canonical text and the dialable digits produced for several dial plans. Each plan
 * comes from the helper, which varies only the country, extPrefix and area. The rules instance is
 * fetched anew in setUp, after the loader is installed. Failing input is checked through the
 * exceptions thrown and the null returned.
 */
package com.lorrero.otc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.cyrero.common.numbering.AlcDialRulesItem;
import com.cyrero.common.numbering.AlcNumberingConfig;
import com.cyrero.common.numbering.AlcNumberingRules;
import com.cyrero.common.numbering.AlcUnsupportedCountryException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone number rules, on the numbering data shipped in the assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberingConfigLoaderTest {

    /**
     * The rules instance, fetched anew in each setUp after the loader is set.
     */
    private AlcNumberingRules rules;

    @Before
    public void setUp() {
        // The loader, built on the test's plain Application, is installed before the rules are
        // fetched, so the rules use the numbering data it loads.
        AlcNumberingConfig.setNumberingConfigLoader(new NumberingConfigLoader(RuntimeEnvironment.getApplication()));
        rules = AlcNumberingRules.getInstance();
    }

    /**
     * Only country, extPrefix and area vary; the constructor itself throws for a country it does
     * not support.
     */
    private static AlcDialRulesItem plan(String country, String extPrefix, String area) throws Exception {
        return new AlcDialRulesItem(country, extPrefix, 5, area, 0, "");
    }

    @Test
    public void canonicalAndDialableFormsOfANumber() throws Exception {
        AlcDialRulesItem fr = plan("FR", "0", "1");
        // A national form with a leading 0 and a full international form give the same canonical
        // text, grouped in pairs after the country and area codes.
        assertEquals("+33 1 23 45 67 89", rules.makeCanonicalNumber(fr, "0123456789", null));
        assertEquals("+33 1 23 45 67 89", rules.makeCanonicalNumber(fr, "+33123456789", null));
        // To dialable digits: the extPrefix 0 is put before the national form 0123456789, while a
        // four-digit number is returned unchanged.
        assertEquals("00123456789", rules.makePhoneNumber(fr, "+33 1 23 45 67 89"));
        assertEquals("1234", rules.makePhoneNumber(fr, "1234"));
    }

    @Test
    public void internationalFormsUseTheShippedAreaCodes() throws Exception {
        AlcDialRulesItem at = plan("AT", "0", "1");
        // Area codes of different lengths, 1 and 316, come from the shipped data and are put in
        // brackets.
        assertEquals("+43 (1) 234567", rules.makeCanonicalNumber(at, "01234567", null));
        assertEquals("+43 (316) 123456", rules.makeCanonicalNumber(at, "0316123456", null));
        AlcDialRulesItem de = plan("DE", "0", "30");
        // From a DE plan in area 30, a number in that same area dials one digit shorter than a
        // number in area 89.
        assertEquals("0301234567", rules.makePhoneNumber(de, "+49 30 1234567"));
        assertEquals("00891234567", rules.makePhoneNumber(de, "+49 89 1234567"));
        AlcDialRulesItem fr = plan("FR", "0", "1");
        // From an FR plan, a foreign number dials as the extPrefix 0, then 00, then its digits
        // without the plus or the spaces.
        assertEquals("000442079460000", rules.makePhoneNumber(fr, "+44 20 7946 0000"));
        assertEquals("+44 (20) 79460011", rules.makeCanonicalNumber(fr, "+442079460011", null));
        assertEquals("+31 (20) 1234567", rules.makeCanonicalNumber(fr, "+31201234567", null));
        assertEquals("+32 (2) 1234567", rules.makeCanonicalNumber(fr, "+3221234567", null));
        // The country list holds fifteen names in alphabetical order; shipping more or fewer
        // countries changes it.
        assertEquals("[Argentina, Australia, Austria, Belgium, Canada, France, Germany, Kazakhstan, Mexico, "
                + "Netherlands, New Zealand, Russia, Switzerland, United Kingdom, United States]",
                java.util.Arrays.toString(rules.getCountryList()));
    }

    @Test
    public void shortMexicanNumbersStayAsDialed() throws Exception {
        AlcDialRulesItem mx = plan("MX", "0", "55");
        // Short numbers with a leading 0 are returned exactly as given for an MX plan.
        assertEquals("04412", rules.makeCanonicalNumber(mx, "04412", null));
        assertEquals("0123", rules.makeCanonicalNumber(mx, "0123", null));
    }

    @Test
    public void badNumbersAndMissingPrefixes() throws Exception {
        AlcDialRulesItem fr = plan("FR", "0", "1");
        try {
            // A letter in the number throws IllegalArgumentException.
            rules.makeCanonicalNumber(fr, "12a4", null);
            fail("not a phone number");
        } catch (IllegalArgumentException expected) {
        }
        // With the trailing flag set, a number dialed with the extPrefix in front gives the same
        // canonical text as the plain national form, while a plan with an empty extPrefix gives
        // null instead.
        assertEquals("+33 1 23 45 67 89", rules.makeCanonicalNumber(fr, "00123456789", null, true));
        assertNull(rules.makeCanonicalNumber(plan("FR", "", "1"), "0123456789", null, true));
        try {
            // Building a plan for an unsupported country fails in the constructor itself.
            plan("ZZ", "0", "1");
            fail("unknown country");
        } catch (AlcUnsupportedCountryException expected) {
        }
    }
}
