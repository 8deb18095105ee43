/*
 * Exposes an asynchronous SVG-to-PNG conversion as a SOAP service. startThread_SVGtoPNG reserves a
 * slot for the caller's IP address, returns a random key and starts a Method worker.
 * isCompleteThread polls that key, and readResult returns the PNG or error text and frees the
 * slot. All state lives in static arrays sized from a configuration file when the class loads,
 * with one row per client IP in tableau and occupe, ip and nbFichiers tracking each row. Reads and
 * writes of this state, including the worker's final update, happen under the WebServiceROSoap
 * class lock, and expired slots are reclaimed when a client table or row is full.
 */
package webServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

@WebService(serviceName = "WebServiceRO")
@Stateless
public class WebServiceROSoap {

    /**
     * Injected by the container; startThread_SVGtoPNG uses it to reach the servlet request and the
     * caller's remote address.
     */
    @Resource
    WebServiceContext wsContext;

    ////////////////////////  
    //VARIABLES STATIQUES  //
    ////////////////////////
    static Fichier[][] tableau;
    /**
     * Per-row flag, 1 while a client IP owns the row; a row at 0 can be handed to a new IP.
     */
    static int[] occupe;
    /**
     * IP address owning each row; released rows hold " " or "" rather than null, so the lookup's
     * compareTo can run on every entry.
     */
    static String[] ip;
    /**
     * Count of occupied slots in each row, compared against NBMAX_FICHIERS to decide whether an
     * expired slot must be reclaimed.
     */
    static int[] nbFichiers;
    final static int MODULO = 10000;
    static String emplacementExec;
    static String emplacementFichiers;
    static int NBMAX_CLIENTS;
    static int NBMAX_FICHIERS;
    /**
     * Lifetime of a request in minutes, after which its slot may be reclaimed for another request.
     */
    static int TPS_DE_VIE_MAX;

    /**
     * One conversion request: tag is the key returned to the client and dateDemande the request
     * time in milliseconds. resultat_ready and occupe are 0/1 flags, and erreur holds "OK" or the
     * worker's failure text once ready.
     */
    class Fichier {

        public String tag;
        public long dateDemande;
        public byte[] resultat_png;
        public int resultat_ready;
        public int occupe;
        public String erreur;
    }

    /////////////////////////////////
    //CHARGEMENT DE LA CONFIGURATION
    /////////////////////////////////
    static {
        // Reads five lines in order: executable directory, working file directory, maximum
        // clients, maximum files per client and lifetime in minutes. The path comes from the
        // fichierConfiguration system property, with a fixed default. Both directories are
        // concatenated directly with file names, so they must end with a path separator.
        try {
            File config = new File(System.getProperty("fichierConfiguration", "C:\\Documents and Settings\\user\\Bureau\\Essai_Site\\Essai_Site\\WebServiceJava\\fichierConfiguration.conf"));
            FileInputStream ips = new FileInputStream(config);
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            emplacementExec = br.readLine();
            emplacementFichiers = br.readLine();
            NBMAX_CLIENTS = Integer.parseInt(br.readLine());
            NBMAX_FICHIERS = Integer.parseInt(br.readLine());
            TPS_DE_VIE_MAX = Integer.parseInt(br.readLine());
            tableau = new Fichier[NBMAX_CLIENTS][NBMAX_FICHIERS];
            occupe = new int[NBMAX_CLIENTS];
            ip = new String[NBMAX_CLIENTS];
            for (int i = 0; i < NBMAX_CLIENTS; i++) {
                // Filled with a placeholder so the IP lookup in startThread_SVGtoPNG never
                // compares against null.
                ip[i] = " ";
            }
            nbFichiers = new int[NBMAX_CLIENTS];
            br.close();
            ips.close();
        } catch (Exception ex) {//The java compiler requires to catch
        }
    }

    /**
     * Registers a request for the caller's IP and returns its key, or null when the input is null
     * or no slot is free. error is 0 on success, -1 when every client row is still live, -2 when
     * this IP's row is full of live requests and -3 for a null array.
     */
    @WebMethod(operationName = "startThread_SVGtoPNG")
    public String startThread_SVGtoPNG(@WebParam(name = "inputfile") byte[] inputfile, @WebParam(name = "error", mode = WebParam.Mode.INOUT) Holder<Integer> error, @WebParam(name = "stringError", mode = WebParam.Mode.INOUT) Holder<String> stringError) {
        error.value = -3;
        stringError.value = "The byte array is NULL";
        String retour = null;
        if (inputfile != null) {
            int i = 0, j = 0;

            //variables gestion rand
            int emplacementDispoClient = 0, emplacementDispoFichier = 0;
            error.value = 0;
            stringError.value = "";
            MessageContext mc = wsContext.getMessageContext();
            HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
            String ip_client = req.getRemoteAddr();
            synchronized (WebServiceROSoap.class) {//les tableaux statiques sont partagés entre les demandes
                // Looks for the row already owned by this IP; i ends at NBMAX_CLIENTS when there
                // is none.
                for (; i < NBMAX_CLIENTS && ip[i].compareTo(ip_client) != 0; i++) {
                }

                if (i >= NBMAX_CLIENTS) {
                    // New IP: take the first row not marked occupied, otherwise try to evict a
                    // client whose requests have all expired.
                    for (i = 0; i < NBMAX_CLIENTS && occupe[i] == 1; i++);
                    if (i >= NBMAX_CLIENTS) {
                        emplacementDispoClient = suppressionClient();
                        if (emplacementDispoClient == -1) {
                            error.value = -1;
                            stringError.value = "Server is busy, too many clients";
                        }

                    } else {
                        emplacementDispoClient = i;
                    }
                    //placement du nouveau client
                    if (emplacementDispoClient >= 0 && emplacementDispoClient < NBMAX_CLIENTS) {
                        // A new client starts in slot 0 of its row.
                        emplacementDispoFichier = 0;

                        UUID uid = UUID.randomUUID();
                        retour = uid.toString();
                        tableau[emplacementDispoClient][emplacementDispoFichier] = new Fichier();
                        tableau[emplacementDispoClient][emplacementDispoFichier].occupe = 1;
                        tableau[emplacementDispoClient][emplacementDispoFichier].tag = retour;


                        tableau[emplacementDispoClient][emplacementDispoFichier].dateDemande = new Date().getTime();
                        tableau[emplacementDispoClient][emplacementDispoFichier].resultat_ready = 0;
                        tableau[emplacementDispoClient][emplacementDispoFichier].erreur = "";
                        ip[emplacementDispoClient] = ip_client;
                        occupe[emplacementDispoClient] = 1;
                        nbFichiers[emplacementDispoClient]++;
                    }
                } else {//Client existant
                    // Full row: reuse the first expired slot, or fail with -2 when none has
                    // outlived TPS_DE_VIE_MAX.
                    if (nbFichiers[i] >= NBMAX_FICHIERS) {
                        emplacementDispoFichier = suppressionFichier(i);
                        if (emplacementDispoFichier == -1) {
                            error.value = -2;
                            stringError.value = "Too many files in progress for the same IP";
                        }
                    } else {//on cherche un emplacement dispo dans le tableau
                        // Stops at the first slot never allocated or already released by
                        // readResult.
                        for (j = 0; j < NBMAX_FICHIERS && tableau[i][j] != null && tableau[i][j].occupe == 1; j++);
                        emplacementDispoFichier = j;
                    }
                    //placement du nouveau fichier
                    if (emplacementDispoFichier >= 0 && emplacementDispoFichier < NBMAX_FICHIERS) {
                        emplacementDispoClient = i;
                        //management rand
                        UUID uid = UUID.randomUUID();
                        retour = uid.toString();
                        tableau[emplacementDispoClient][emplacementDispoFichier] = new Fichier();
                        tableau[emplacementDispoClient][emplacementDispoFichier].tag = retour;
                        tableau[emplacementDispoClient][emplacementDispoFichier].dateDemande = new Date().getTime();
                        tableau[emplacementDispoClient][emplacementDispoFichier].resultat_ready = 0;
                        tableau[emplacementDispoClient][emplacementDispoFichier].erreur = "";
                        tableau[emplacementDispoClient][emplacementDispoFichier].occupe = 1;
                        nbFichiers[emplacementDispoClient]++;
                    }
                }
            }
            // The worker runs outside the lock; it gets the key as its file name suffix and the
            // slot indices it fills in.
            if (error.value >= 0) {
                Method m = new Method(inputfile, retour, emplacementDispoClient, emplacementDispoFichier);
                Thread t = new Thread(m);
                t.start();
            }
        }
        return retour;
    }

    /**
     * Returns the index of the first slot in the row whose request is older than TPS_DE_VIE_MAX
     * minutes, or -1. With a limit of 10, a request made 720000 ms ago gives 12.0 minutes and is
     * reclaimed. The count is decremented here because the caller increments it again when it
     * reuses the slot. Called with the class lock held.
     */
    private int suppressionFichier(int emplacementClient) {
        int retour = -1;
        boolean stop = false;
        long dateCourante = new Date().getTime();
        for (int j = 0; !stop && j < NBMAX_FICHIERS; j++) {
            float temps = (dateCourante - tableau[emplacementClient][j].dateDemande) / 60000.0F;//tps en minutes
            if (temps > TPS_DE_VIE_MAX) {
                retour = j;
                nbFichiers[emplacementClient]--;
                tableau[emplacementClient][j].resultat_ready = 0;
                stop = true;
            }
        }
        return retour;
    }

    /**
     * Returns the first row in which no occupied slot is younger than TPS_DE_VIE_MAX minutes, or
     * -1 when every row still has a live request. That row's slots are released and its count and
     * IP reset. A row is kept as soon as one occupied slot is below the limit, so with a limit of
     * 10 a slot aged exactly 10.0 minutes no longer protects it. Called with the class lock held.
     */
    private int suppressionClient() {
        int retour = -1;
        int j = 0;
        boolean stop = false;
        long dateCourante = new Date().getTime();
        for (int i = 0; !stop && i < NBMAX_CLIENTS; i++) {
            boolean virerClienti = true;
            for (j = 0; virerClienti && j < NBMAX_FICHIERS; j++) {
                if (tableau[i][j] != null && tableau[i][j].occupe == 1) {
                    float temps = (dateCourante - tableau[i][j].dateDemande) / 60000.0F;//tps en minutes
                    if (temps < TPS_DE_VIE_MAX) {
                        virerClienti = false;
                    }
                }
            }
            if (virerClienti) {
                retour = i;
                nbFichiers[i] = 0;
                for (j = 0; j < NBMAX_FICHIERS; j++) {
                    if (tableau[i][j] != null) {
                        tableau[i][j].occupe = 0;
                        tableau[i][j].resultat_ready = 0;
                    }
                }
                ip[i] = "";
                stop = true;
            }
        }
        return retour;
    }

    /**
     * Returns -1 for an unknown or released key, 0 while the worker has not finished and 1 once it
     * has, the codes whichError describes. A finished request returns 1 even when conversion
     * failed; the failure text is only reported by readResult.
     */
    @WebMethod(operationName = "isCompleteThread")
    public int isCompleteThread(@WebParam(name = "id") String id, @WebParam(name = "error", mode = WebParam.Mode.INOUT) Holder<Integer> error, @WebParam(name = "stringError", mode = WebParam.Mode.INOUT) Holder<String> stringError) {
        int ret = -1;
        int i = 0, j = 0;
        boolean stop = false;
        stringError.value = "Key unknown";
        error.value = -1;
        ret = -1;
        synchronized (WebServiceROSoap.class) {
            for (; !stop && i < NBMAX_CLIENTS; i++) {
                for (j = 0; !stop && j < NBMAX_FICHIERS; j++) {
                    if (tableau[i][j] != null && tableau[i][j].occupe == 1 && id.compareTo(tableau[i][j].tag) == 0) {
                        //clé valable
                        ret = 0;
                        error.value = 0;
                        stringError.value = "Execution still in progress";

                        if (tableau[i][j].resultat_ready == 1) {//on a le résultat (si 0 alors toujours en cours)
                            ret = 1;
                            error.value = 0;
                            stringError.value = "File available";
                        }
                        stop = true;

                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the PNG for a finished, successful request with error 0. error is -3 with the
     * worker's message for a failed conversion, -2 while still running and -1 for an unknown key.
     * Success and failure both release the slot, so reading the same key again reports it unknown.
     */
    @WebMethod(operationName = "readResult")
    public byte[] readResult(@WebParam(name = "id") String id, @WebParam(name = "error", mode = WebParam.Mode.INOUT) Holder<Integer> error, @WebParam(name = "stringError", mode = WebParam.Mode.INOUT) Holder<String> stringError) {
        byte[] retour = null;
        boolean stop = false;
        int i = 0, j = 0;
        error.value = -1;
        stringError.value = "Key unknown";
        synchronized (WebServiceROSoap.class) {
            for (; !stop && i < NBMAX_CLIENTS; i++) {
                for (j = 0; !stop && j < NBMAX_FICHIERS; j++) {
                    if (tableau[i][j] != null && tableau[i][j].occupe == 1 && id.compareTo(tableau[i][j].tag) == 0) {//Clé trouvée

                        if (tableau[i][j].resultat_ready == 1) {//Clé trouvée et calcul terminé

                            if (tableau[i][j].erreur.compareTo("OK") != 0) {
                                error.value = -3;
                                stringError.value = "Error during convertion :" + tableau[i][j].erreur;

                            } else {
                                error.value = 0;
                                stringError.value = "Execution ok, the PNG file has been returned";
                                // A copy is returned, so clearing the stored array below does not
                                // affect the caller.
                                retour = tableau[i][j].resultat_png.clone();
                            }


                            // Last request of this IP: the whole row is released and its IP reset,
                            // so the next call from that address is treated as a new client.
                            if (nbFichiers[i] == 1) {
                                tableau[i][j].occupe = 0;
                                tableau[i][j].resultat_ready = 0;
                                occupe[i] = 0;
                                nbFichiers[i] = 0;
                                ip[i] = " ";
                            } else {
                                tableau[i][j].occupe = 0;
                                nbFichiers[i]--;
                                tableau[i][j].resultat_ready = 0;
                                tableau[i][j].resultat_png = null;
                            }
                        } else {//Clé trouvée mais calcul encore en cours
                            // The slot is left untouched so the client can retry with the same
                            // key.
                            error.value = -2;
                            stringError.value = "Execution still in progress";
                        }
                        stop = true;	// On ne continue pas si la clé existe

                    }
                }
            }
        }
        return retour;
    }

    /**
     * Translates the codes returned by isCompleteThread into text; any other value gives "Unknown
     * error".
     */
    @WebMethod(operationName = "whichError")
    public String whichError(@WebParam(name = "code") int code) {
        String retour = " ";
        switch (code) {
            case -1:
                retour = "Invalid key OR Valid key and timeout";
                break;
            case 0:
                retour = "Valid key, operation is NOT finished yet";
                break;
            case 1:
                retour = "Valid key, operation is now finished";
                break;
            default:
                retour = "Unknown error";
        }
        return retour;
    }
}
