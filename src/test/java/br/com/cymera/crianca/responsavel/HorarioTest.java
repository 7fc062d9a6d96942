/*
 * Checks two small helpers the guardian side relies on. Horario.ms turns the portal's time strings
 * into epoch milliseconds and returns 0 for anything it cannot read. Textos.mesmoTelefone compares
 * phone numbers by their last eight digits.
 */
package br.com.cymera.crianca.responsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The portal's times and the phone-number match that the guardian side's screens and SMS rest on. */
public class HorarioTest {

    @Test
    public void lerHorarioDoPortal() {
        Horario h = Horario.INSTANCE;
        assertEquals(1700000000000L, h.ms("2023-11-14T22:13:20Z"));
        // The offset form resolves to the same instant: 19:13:20 at -03:00 is 22:13:20 UTC.
        assertEquals(1700000000000L, h.ms("2023-11-14T19:13:20-03:00"));
        // Without a zone the portal's time is UTC, with a space or a T.
        assertEquals(1700000000000L, h.ms("2023-11-14 22:13:20"));
        // Padded "null" and free text both fall back to 0 instead of throwing.
        assertEquals(0L, h.ms(" null "));
        assertEquals(0L, h.ms("ontem"));
    }

    @Test
    public void mesmoTelefonePelosOitoUltimosDigitos() {
        Textos t = Textos.INSTANCE;
        assertTrue(t.mesmoTelefone("+55 (11) 91234-5678", "91234-5678"));
        assertFalse(t.mesmoTelefone("+55 (11) 91234-5678", "91234-5679"));
        // Seven digits are too few to compare, so even identical strings do not match.
        assertFalse(t.mesmoTelefone("1234567", "1234567"));
    }
}
