/*
 * Tests for WebServiceROSoap, which turns SVG bytes into PNG bytes in the background and keeps a
 * limited number of slots per client address. Each request goes through startThread_SVGtoPNG,
 * which gives a key; isCompleteThread is polled until it answers 1, and then readResult gives the
 * PNG. The host is faked with dynamic proxies, so wsContext leads through a MessageContext to an
 * HttpServletRequest whose remote address is chosen by the test. Each test uses its own address
 * range, because the slot table is static and shared across tests.
 */
package webServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.junit.Test;

// L'état du service est statique : chaque test a ses propres adresses et libère ce qu'il remplit.
public class WebServiceROSoapTest {

    /**
     * error and stringError are the output holders for calls made on the test thread. They are
     * read back after each call.
     */
    private final WebServiceROSoap service = new WebServiceROSoap();
    private final Holder<Integer> error = new Holder<>();
    private final Holder<String> stringError = new Holder<>();

    // La part de l'hôte : chaque méthode du proxy rend la valeur donnée (seules getMessageContext, get et getRemoteAddr sont appelées)
    private static <T> T hote(Class<T> type, Object valeur) {
        // The handler ignores which method was called and its arguments, and returns the same
        // value for every call.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, methode, args) -> valeur));
    }

    private void adresse(String adresse) {
        // The MessageContext answers every key with the request, so the remote address seen by the
        // service is adresse.
        MessageContext mc = hote(MessageContext.class, hote(HttpServletRequest.class, adresse));
        service.wsContext = hote(WebServiceContext.class, mc);
    }

    /**
     * Returns the key, or null when refused; the reason is left in error and stringError.
     */
    private String demande(String adresse, byte[] inputfile) {
        adresse(adresse);
        return service.startThread_SVGtoPNG(inputfile, error, stringError);
    }

    /**
     * The PNG must keep the given width and height, for example 120 by 80 in convertitUnSvgEnPng.
     */
    private static byte[] svg(int largeur, int hauteur) {
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + largeur + "\" height=\"" + hauteur + "\">"
                + "<rect x=\"5\" y=\"5\" width=\"20\" height=\"10\" fill=\"blue\"/></svg>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Polls every 100 ms for at most 120000 ms. Any answer other than 1 must say "Execution still
     * in progress", so an unknown key fails at once instead of looping until the deadline.
     */
    private void attendre(String cle) throws InterruptedException {
        long fin = System.currentTimeMillis() + 120000;
        while (service.isCompleteThread(cle, error, stringError) != 1) {
            assertEquals("Execution still in progress", stringError.value);
            assertTrue("conversion trop longue", System.currentTimeMillis() < fin);
            Thread.sleep(100);
        }
    }

    private byte[] lire(String cle) throws InterruptedException {
        attendre(cle);
        return service.readResult(cle, error, stringError);
    }

    // On recule la date de la demande au-delà de TPS_DE_VIE_MAX
    private static void vieillir(String cle) {
        for (WebServiceROSoap.Fichier[] fichiers : WebServiceROSoap.tableau) {
            for (WebServiceROSoap.Fichier f : fichiers) {
                if (f != null && f.occupe == 1 && cle.equals(f.tag)) {
                    // 60000L makes the product a long, in milliseconds. If TPS_DE_VIE_MAX were 5,
                    // the date would move back 6 × 60000 = 360000 ms.
                    f.dateDemande -= (WebServiceROSoap.TPS_DE_VIE_MAX + 1) * 60000L;
                }
            }
        }
    }

    // La première demande périmée fait de la place pour une nouvelle ; puis on libère tout
    private void placeApresPeremption(List<String> cles, String adresse) throws InterruptedException {
        for (String cle : cles) {
            // Every request is awaited first, so the one aged below is no longer converting.
            attendre(cle);
        }
        // The aged key is dropped from the list because its slot is taken by the new request, so
        // it is not read back later.
        vieillir(cles.remove(0));
        cles.add(demande(adresse, svg(10, 10)));
        assertEquals(0, (int) error.value);
        assertNotNull(cles.get(cles.size() - 1));
        // Reading every key is what frees the remaining slots for later tests.
        for (String cle : cles) {
            assertNotNull(lire(cle));
        }
    }

    @Test
    public void whichErrorDonneLeTexteDuCode() {
        assertEquals("Valid key, operation is now finished", service.whichError(1));
        assertEquals("Unknown error", service.whichError(7));
    }

    @Test
    public void convertitUnSvgEnPng() throws Exception {
        String cle = demande("127.0.1.1", svg(120, 80));
        assertEquals(0, (int) error.value);
        // Reading before the conversion has finished gives null with code -2.
        assertNull(service.readResult(cle, error, stringError));
        assertEquals(-2, (int) error.value);

        byte[] png = lire(cle);
        assertEquals(stringError.value, 0, (int) error.value);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(120, image.getWidth());
        assertEquals(80, image.getHeight());

        // Once the result has been read, the key is no longer known (-1).
        assertEquals(-1, service.isCompleteThread(cle, error, stringError));
    }

    @Test
    public void unFichierQuiNestPasUnSvgDonneMoinsTrois() throws Exception {
        // Bytes that are not an SVG still get a key; the failure shows only when reading, with -3.
        String cle = demande("127.0.1.2", "pas un svg".getBytes(StandardCharsets.UTF_8));
        assertNull(lire(cle));
        assertEquals(-3, (int) error.value);
        assertTrue(stringError.value.startsWith("Error during convertion :"));
    }

    @Test
    public void sansOctetsPasDeCle() {
        assertNull(service.startThread_SVGtoPNG(null, error, stringError));
        assertEquals(-3, (int) error.value);
        assertEquals("The byte array is NULL", stringError.value);
    }

    @Test
    public void cleInconnue() {
        assertEquals(-1, service.isCompleteThread("inconnue", error, stringError));
        assertEquals("Key unknown", stringError.value);
        assertNull(service.readResult("inconnue", error, stringError));
        assertEquals(-1, (int) error.value);
        assertEquals("Key unknown", stringError.value);
    }

    // Des demandes simultanées d'une même adresse ont chacune leur place
    @Test
    public void demandesSimultaneesDuneAdresse() throws Exception {
        // The address is set once, because every thread goes through the same wsContext.
        adresse("127.0.4.1");
        ExecutorService pool = Executors.newFixedThreadPool(WebServiceROSoap.NBMAX_FICHIERS);
        CountDownLatch depart = new CountDownLatch(1);
        List<Future<String>> cles = new ArrayList<>();
        for (int j = 0; j < WebServiceROSoap.NBMAX_FICHIERS; j++) {
            // Each thread uses its own holders, because the shared fields would be written by
            // several threads at once. The latch releases all threads together, so they race for
            // the slots of one address.
            cles.add(pool.submit(() -> {
                depart.await();
                return service.startThread_SVGtoPNG(svg(10, 10), new Holder<>(), new Holder<>());
            }));
        }
        depart.countDown();
        for (Future<String> cle : cles) {
            assertNotNull(lire(cle.get()));
            // error here comes from readResult called by lire on the test thread.
            assertEquals(0, (int) error.value);
        }
        pool.shutdown();
    }

    @Test
    public void tropDeFichiersPourUneAdresseSaufSiUnEstPerime() throws Exception {
        List<String> cles = new ArrayList<>();
        for (int j = 0; j < WebServiceROSoap.NBMAX_FICHIERS; j++) {
            cles.add(demande("127.0.2.1", svg(10, 10)));
            assertEquals(0, (int) error.value);
        }
        // One request more than NBMAX_FICHIERS for the same address is refused with -2.
        assertNull(demande("127.0.2.1", svg(10, 10)));
        assertEquals(-2, (int) error.value);
        assertEquals("Too many files in progress for the same IP", stringError.value);

        placeApresPeremption(cles, "127.0.2.1");
    }

    @Test
    public void tropDeClientsSaufSiLesDemandesDunSontPerimees() throws Exception {
        List<String> cles = new ArrayList<>();
        for (int i = 0; i < WebServiceROSoap.NBMAX_CLIENTS; i++) {
            cles.add(demande("127.0.3." + i, svg(10, 10)));
            assertEquals(0, (int) error.value);
        }
        // A new address beyond NBMAX_CLIENTS distinct clients is refused with -1, until a stale
        // request frees its place.
        assertNull(demande("127.0.3.250", svg(10, 10)));
        assertEquals(-1, (int) error.value);
        assertEquals("Server is busy, too many clients", stringError.value);

        placeApresPeremption(cles, "127.0.3.250");
    }
}
