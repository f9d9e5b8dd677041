/*
 * Checks the validation of three input-data classes by the OpenApiException code each throws.
 * codeOf runs one check and returns the exception's code, failing the test if nothing is thrown.
 * Feeding several bad fields at once shows which field is checked first.
 */
package com.melvitix.ynrcc.openapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.ynrcc.openapi.exception.OpenApiException;

import org.junit.Test;

public class InputDataValidationTest {

    private static int codeOf(ThrowingCheck check) {
        try {
            check.run();
        } catch (OpenApiException e) {
            return e.getCode();
        }
        fail("expected an OpenApiException");
        // Never reached, because fail throws; it only satisfies the compiler.
        return 0;
    }

    private interface ThrowingCheck {
        void run() throws OpenApiException;
    }

    @Test
    public void configDataRefusesEmptyDataOnly() throws OpenApiException {
        assertEquals(32769, codeOf(() -> new ConfigData("").validateData()));
        assertEquals(32769, codeOf(() -> new ConfigData(null).validateData()));
        new ConfigData("x").validateData();
    }

    @Test
    public void accessServiceDataChecksDataThenIdNumberThenType() throws OpenApiException {
        // With every field bad, the data field's code comes out, so data is checked first.
        assertEquals(32769, codeOf(() -> new AccessServiceData("", "", "bad").validate()));
        assertEquals(32772, codeOf(() -> new AccessServiceData("d", "", "12345").validate()));
        // A 17-character number is rejected, while 18 digits, 17 digits plus X, and 15 digits all
        // pass.
        assertEquals(32772, codeOf(() -> new AccessServiceData("d", "t", "53010219900101123").validate()));
        // A valid number with an empty type fails on the type, so the number is checked before it.
        assertEquals(32773, codeOf(() -> new AccessServiceData("d", "", "530102199001011234").validate()));
        new AccessServiceData("d", "t", "530102199001011234").validate();
        new AccessServiceData("d", "t", "53010219900101123X").validate();
        new AccessServiceData("d", "t", "530102900101123").validate();
    }

    @Test
    public void gatewayPayDataChecksPlainBeforeSignature() throws OpenApiException {
        // Both empty gives the plain field's code; a null signature alone gives its own.
        assertEquals(32788, codeOf(() -> new GatewayPayData("", "").validate()));
        assertEquals(32789, codeOf(() -> new GatewayPayData("p", null).validate()));
        new GatewayPayData("p", "s").validate();
    }
}
