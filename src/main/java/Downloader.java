import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends GameScreen.playerStats as query parameters on a worker thread, reads the response into data and
 * reports each stage through onDownloadStatus.
 */
public class Downloader extends Thread {
    
    public static final byte STATUS_CONNECTING = 0;
    public static final byte STATUS_DONE = 1;
    public static final byte STATUS_PROGRESS = 2;
    public static final byte STATUS_ERROR = 3;
    
    public static final byte ERROR_CODE = 101;

    private int progress;

    
    public String url;

    public byte[] data;
    
    // route through the gateway proxy and name the real host in X-Online-Host
    public static boolean viaGateway = true;
    // set once the single retry after a failed upload has been made
    public static boolean retried;

    // the game center, named in X-Online-Host behind the gateway, or reached directly
    public static String host = "203.0.113.10:8080";

    public void startDownload() {
    	if(viaGateway){
    	 this.url = "http://10.0.0.172/gamecenter/night2.jsp?type=1&gameid=6&val1=" + GameScreen.playerStats[0] + "&val2="+
              GameScreen.playerStats[1] + "&val3=" + GameScreen.playerStats[2];
    	}else{
        this.url = "http://" + host + "/gamecenter/night2.jsp?type=1&gameid=6&val1=" + GameScreen.playerStats[0] + "&val2="
        + GameScreen.playerStats[1] + "&val3=" + GameScreen.playerStats[2];
        }
        this.progress = 0;
        // The worker is a new Thread wrapping this object. The Downloader thread itself is never
        // started.
        new Thread(this).start();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
    

    public int getProgress() {
        return this.progress;
    }

    public void run() {
        try {
            // An IOException from closing the stream in fetch's finally block is dropped here.
            fetch(url);
        } catch (IOException e) {
        }
    }

    public void fetch(String strUrl) throws IOException {

        HttpConnection hc = null;
        InputStream in = null;
        notifyStatus(Downloader.STATUS_CONNECTING, 0);
        progress = 0;
        try {
            hc = (HttpConnection) Connector.open(strUrl);
            hc.setRequestProperty("Connection", "Close");
            if(viaGateway){
            	hc.setRequestProperty("X-Online-Host", host);
            }
            in = hc.openInputStream();
            // A status other than 200 discards the data, even when the body is empty.
            if(hc.getResponseCode() != HttpConnection.HTTP_OK)
            {
                in.close();
                hc.close();
                data = null;
                notifyStatus(STATUS_ERROR, this.ERROR_CODE);
                return;
            }
            long reqLen = hc.getLength();
            // Clamps the long length into int range.
            int len = reqLen > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) reqLen;
            int count = 0;
            // length unknown: read at most 512 bytes
            if (len < 0) {
                len = 512;
            }
            // the buffer grows with the bytes actually received, up to len
            data = new byte[len < 512 ? len : 512];
             
            int ch = 0;
            while ((ch = in.read()) != -1) {

                // Growth doubles but is capped at len. Example: len 1500 grows 512 → 1024 → 1500,
                // since 1024 > 750.
                if (count == data.length && count < len) {
                    byte[] grown = new byte[data.length > len / 2 ? len : data.length * 2];
                    System.arraycopy(data, 0, grown, 0, count);
                    data = grown;
                }
                data[count] = (byte) ch;
                count++;

                // Stops at len, so a response of unknown length keeps only 512 bytes.
                if (count >= len) {
                    break;
                } else if ((count * 100 / len) != progress) {
                    progress = count * 100 / len;
                    notifyStatus(STATUS_PROGRESS, count * 100 / len);
                }
            }
            // Data may be longer than the bytes received. For an unknown length the buffer stays
            // 512 even when fewer bytes arrived.
            progress = 100;
            notifyStatus(STATUS_PROGRESS, progress);
            notifyStatus(Downloader.STATUS_DONE, 0);
        } catch (Exception e) {
            e.printStackTrace();
            notifyStatus(STATUS_ERROR, this.ERROR_CODE);
        } finally {
            // A null stream or null connection adds another STATUS_ERROR, so a failed open reports
            // the error more than once.
            if (in != null) {
                in.close();
            } else {
                notifyStatus(STATUS_ERROR, this.ERROR_CODE);
            }
            if (hc != null) {
                hc.close();
            } else {
                notifyStatus(STATUS_ERROR, this.ERROR_CODE);
            }
            System.gc();
        }
    }

    protected final void notifyStatus(int status, int detail) {
        GameMIDlet.game.onDownloadStatus(status, detail);
    }
}
