package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import kz.dalmelia.databaseutils.comm.USBExchanger;

/**
 * Shows basic server implementation, allowing user to connect with a client and exchange a message between each other.
 */
public class USBActivity extends AppCompatActivity implements View.OnClickListener{
    private Button btnStartServer;
    private ObjectOutputStream out;//used to send data to the client through socket
    public static InputStream nis;
    private String connectionStatus = "";//used to notify the user whether the connection was successful or not
    private final String sendMsg = "Hello From Server";//message sent to the client
    private Handler mHandler = null;
    private ServerSocket server = null;
    private Socket client = null;
    public static final String TAG = "USBCommActivity";
    /**
     * Multiplied by 1000 below because setSoTimeout takes milliseconds.
     */
    public static final int TIMEOUT = 10;//in seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_s_b);

        btnStartServer = findViewById(R.id.btnView);
        btnStartServer.setOnClickListener(this);
        mHandler = new Handler();//used to post status updates to the UI thread
    }

    //waits for a client connection and exchanges messages with it
    private final Runnable initializeConnection = new Thread() {
        // Runs off the UI thread, so all UI updates go through mHandler.
        public void run() {
            client = null;
            ServerSocket bound = null;
            try {
                Log.e(TAG, "Start " );
                // Fixed port. Starting again while a listener is still bound fails to bind, and
                // that failure is only logged.
                bound = server = new ServerSocket(USBExchanger.PORT);
                server.setSoTimeout(TIMEOUT * 1000);//throws a SocketTimeoutException if time ran out

                //waits until a client connects or a TIMEOUT occurred e.g. 10seconds
                client = server.accept();
                out = new ObjectOutputStream(client.getOutputStream());
                nis = client.getInputStream();
                // Up to five exchanges, about one second apart. Any I/O error or interrupt ends
                // the loop early.
                for(int i = 0; i < 5; i++) {
                    try {
                        Log.e(TAG, "attempt " + i );
                        out.writeObject("Hello From Server/" + connectionStatus);//send message to client
                        System.out.println("client >" + sendMsg);
                        byte [] buffer = new byte[1024];
                        // Blocks until the client sends data or closes the connection. The bytes
                        // read are not used.
                        nis.read(buffer);
                        sleep(1000);
                    } catch (IOException e) {
                        Log.e(TAG, "I/O " + e);
                        break;
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Interrupt " + e);
                        break;
                    }
                }
            }
            catch (SocketTimeoutException s) {
                //update the UI accordingly
                connectionStatus = "Connection has timed out! Please try again";
                // The handler was created on the main thread in onCreate, where the Toast has to
                // be shown.
                mHandler.post(showConnectionStatus);
            }catch (IOException e) {
                Log.e(TAG, "" + e);
            }
            // The port is freed once this attempt is over, so the next press can bind it again.
            try {
                if (bound != null) bound.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e);
            }

            // client is non-null once this attempt's accept succeeds, so success is reported even
            // if the exchange loop stopped on an error.
            if (client != null) {
                //update the UI accordingly
                connectionStatus = "Connection was succesful!";
                mHandler.post(showConnectionStatus);

            }
        }
    };

    //used to notify the user of the connection result
    private final Runnable showConnectionStatus = new Runnable() {
        public void run() {
            Toast.makeText(USBActivity.this, connectionStatus, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onClick(View v) {
        // Each click starts a new thread running the same runnable.
        new Thread(initializeConnection).start();
        Toast.makeText(this, "Attempting to connectâ€¦", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closing the server socket also wakes a pending accept with an exception, which is
            // then logged. It goes first, so that a stream that fails to close (the PC has gone)
            // does not leave the port taken.
            if (server != null) server.close();//closes the serverSocket
            if (nis != null) nis.close();
            if (out != null) out.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close server socket" + e);
        }
    }
}
