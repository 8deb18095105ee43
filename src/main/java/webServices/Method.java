/*
 * Converts one uploaded SVG to PNG on its own thread. It writes the bytes to a file named after
 * the request key and runs inkscape on it. It then reads the PNG back, deletes both files and
 * stores the bytes in the shared slot WebServiceROSoap.tableau[i][j]. The ready flag and error
 * text are set together under the WebServiceROSoap class lock, the same lock the polling and
 * reading calls take.
 */
package webServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class Method implements Runnable {

    private byte[] svgFile;
    private byte[] result;
    /**
     * Holds the request key passed by startThread_SVGtoPNG, so each request gets its own temporary
     * SVG and PNG file names.
     */
    private String id_client;
    private int i;
    private int j;

    public Method(byte[] svgFile, String id_client, int i, int j) {
        this.svgFile = svgFile;
        this.id_client = id_client;
        this.i = i;
        this.j = j;
    }

    @Override
    public void run() {
        result = null;
        // Stays "OK" unless one of the catches below replaces it; readResult treats any other text
        // as a failed conversion.
        String erreur = "OK";
        File svgFichier = new File(WebServiceROSoap.emplacementFichiers + "file" + id_client + ".svg");

        /* On ecrit le fichier svg à convertir sur le disque*/
        try {
            FileOutputStream fos = new FileOutputStream(svgFichier, false);	// écrase si il existe
            fos.write(svgFile);
            fos.close();
        } catch (Exception e) {
        }

        // Conversion
        String[] command = {WebServiceROSoap.emplacementExec + "inkscape.exe", WebServiceROSoap.emplacementFichiers + "file" + id_client + ".svg", "--export-png=" + WebServiceROSoap.emplacementFichiers + "gantt" + id_client + ".png"};
        System.err.println(String.join(" ", command));

        Runtime runtime = Runtime.getRuntime();
        try {
            Process pro = runtime.exec(command);
            // Blocks until inkscape exits, so the PNG is complete before it is loaded.
            pro.waitFor();
        } catch (Exception e) {
            erreur = " error in cmd execution";
        }
        try {
            // Chargement
            File file = new File(WebServiceROSoap.emplacementFichiers + "gantt" + id_client + ".png");
            FileInputStream fis = new FileInputStream(file);
            result = new byte[fis.available()];
            fis.read(result);
            fis.close();

            file.delete();	// On supprime les fichiers sur le disque dur
            svgFichier.delete();
            WebServiceROSoap.tableau[i][j].resultat_png = result.clone();
        } catch (Exception e) {
            erreur = " error your svg file is corrupted";
            svgFichier.delete();
        }

        synchronized (WebServiceROSoap.class) {//readResult ne voit le résultat qu'avec son erreur
            WebServiceROSoap.tableau[i][j].resultat_ready = 1;
            WebServiceROSoap.tableau[i][j].erreur = erreur;
        }
    }
}
