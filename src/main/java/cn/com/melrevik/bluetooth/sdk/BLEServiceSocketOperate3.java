/*
 * Holds an RFCOMM client socket to a bluetooth device and, when run as a thread, reads replies
 * from it. The constructor connects and opens the streams, and sendAPDUCommand writes hex-decoded
 * bytes after clearing the last reply. run gathers input until it ends in CRLF, then stores the
 * span from '#' through the '2' before a CRLF, as hex, in mStrResponse. A reply is therefore
 * obtained by sending and then reading GetResponse once it turns non-null. The socket field is
 * static, so every instance shares the most recently created socket.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import cn.com.melrevik.util.FM_Bytes;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BLEServiceSocketOperate3 extends Thread {
    private static BluetoothSocket mClientSocket = null;
    private InputStream mInStream;
    private OutputStream mOutStream;
    private Handler mMessageHandler;
    /**
     * Volatile so a reply stored by the reader thread is seen by callers of GetResponse; it is
     * null from each send until a full reply is parsed.
     */
    private volatile String mStrResponse= null;
    /**
     * Becomes true only when the connect and both stream lookups succeed.
     */
    private boolean mConnectStatus = false;
    private final String SERVER_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private final String TAG = BLEServiceSocketOperate3.class.getName();

    BLEServiceSocketOperate3(Handler handler,BluetoothDevice device) throws IOException
    {
        Logger.d("BLEServiceSocketOperate3 construct ......");
        mMessageHandler = handler;
        try {
            mClientSocket = device. createRfcommSocketToServiceRecord(UUID.fromString(SERVER_UUID));
            Logger.d("After createRfcommSocketToServiceRecord");

            //connect
            if (!mClientSocket.isConnected())
            {
                // This blocks until the link is up, or throws, which lands in the catch below.
                mClientSocket.connect();
                Logger.d("After mClientSocket connect. ");
            }else{
                Logger.d("mClientSocket is still connect. ");
            }


            //get io
            Log.d(TAG,"mSocket get In and Out stream");
            mInStream = mClientSocket.getInputStream();
            mOutStream = mClientSocket.getOutputStream();

            mConnectStatus = true;
        } catch (IOException connectException) {

            // If close succeeds, the constructor returns normally with the status false and both
            // streams null. Only a failing close propagates, and it does so as that close
            // exception.
            try {
                Logger.e("Bluetooth client I/O Exception" + connectException.getMessage());
                mClientSocket.close();
            }
            catch (IOException closeException) {
                Logger.e("Bluetooth client close I/O Exception "+closeException.getMessage());

                mConnectStatus = false;

                throw closeException;
            }
        }

    }

    public boolean GetConnectionStatus()
    {
        Logger.d("GetConnection");
        return this.mConnectStatus;
    }

    public boolean Disconnect()
    {
        // This closes the shared static socket, and it returns false only when close throws.
        if (mClientSocket != null)
        {
            try
            {
                Logger.d("Before mClientSocket close");
                mClientSocket.close();
                Logger.d("After mClientSocket close");
            }catch(IOException closeException)
            {
                Log.e(TAG,"Bluetooth client close I/O ", closeException);
                Logger.e(closeException.getMessage());
                return false;
            }
        }

        return true;
    }

    synchronized public String GetResponse()
    {
        Logger.d("mStrResponse is "+this.mStrResponse);
        return this.mStrResponse;
    }

    public void run() {

        // Each read takes at most 2048 bytes, and the full frame builds up in baos across reads.
        byte[] buffer = new byte[2048];  // buffer store for the stream
        int numBytes = 0; // bytes returned from read()
        String strTmpData = "";
        int len = 0;
        // Keep listening to the InputStream until an exception occurs
        while (true) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // Read from the InputStream until a chunk ends with "\r\n"

                while( true ){

                    // Streams stay null when the constructor's connect failed, so the thread ends
                    // at once.
                    if(mInStream == null){
                        Logger.d("mInStream is null, exist.");
                        return;
                    }
                    len = mInStream.read(buffer);
                    // read returns -1 at end of stream.
                    if (len < 0) {
                        Logger.d("mInStream reached end of stream, exist.");
                        return;
                    }
                    baos.write(buffer, 0, len);
                    strTmpData = FM_Bytes.bytesToHexString(buffer);
                    Logger.d("strTmpData is "+strTmpData);

                    // The tail of all that was read checks the CRLF, which may come split over reads.
                    byte[] byteRead = baos.toByteArray();
                    if ( byteRead.length >= 2 && byteRead[byteRead.length-1] == '\n' && byteRead[byteRead.length-2] == '\r' ){
                        baos.flush();

                        break;
                    }
                }
            }
            catch( IOException e ){
                // Any read failure, such as one from a closed socket, ends the thread for good.
                e.printStackTrace();
                Logger.e("IO Exception");
                Logger.d("exist the run ......");
                return;
            }

            byte[] byteReceiveData = baos.toByteArray();
            numBytes = byteReceiveData.length;

            strTmpData = FM_Bytes.bytesToHexString(byteReceiveData);
            Logger.d("read string is " + strTmpData);

            // response starts at '#' and ends at "2\r\n"
            int nStartPos = -1;
            int nEndPos = -1;
            boolean bCheckFlag = false;
            // The loop stops at the first index where both a '#' and an end marker have been seen.
            // If the marker comes before any '#', the start lands after it and the check below
            // rejects the frame.
            for (int i = 0; i < numBytes; i++){

                if ( byteReceiveData[i] == '#' )
                {
                    nStartPos = i;
                }

                // The condition i + 2 < numBytes keeps the two-byte look-ahead inside the frame.
                if ( (i + 2 < numBytes) && (byteReceiveData[i] == '2' ) && (byteReceiveData[i+1] == '\r') && (byteReceiveData[i+2] == '\n'))
                {
                    nEndPos = i;
                }

                bCheckFlag = nStartPos != -1 & nEndPos != -1;
                if ( bCheckFlag ){
                    break;
                }
            }     

            // Each byte is two hex characters, hence the *2 on both bounds and the +2 that keeps
            // the '2'. For example, the bytes 23 41 32 0D 0A give start 0 and end 2, so
            // substring(0, 6) yields "234132", which keeps the '#' and the '2' and drops the CRLF.
            if ( bCheckFlag && nStartPos <= nEndPos ) {
                mStrResponse = strTmpData.substring(nStartPos*2, (nEndPos)*2 + 2);

                Logger.d("*** Finally, the whole response is " + mStrResponse);
            } else {
                // mStrResponse keeps its earlier value here, which is null if a send came after
                // the last parsed reply.
                Logger.d("Received data does not contain a complete response.");
            }
            // A fresh buffer is used for each frame.
            buffer = new byte[2048];
            Logger.d("Reset received buffer to 2048 bytes.");

        }

    }

    public String sendAPDUCommand( String strCommand ){

        Logger.d("sendAPDUCommand,  APDU Command is "+strCommand);

        // Reset mStrResponse
        mStrResponse = null;

        // strCommand must be hex text; each pair of digits becomes one byte.
        byte[] sendData = FM_Bytes.hexStringToBytes(strCommand);

        try {
            mOutStream.write(sendData);
            Logger.d("after send data");

        } catch ( IOException e ){
            // A write failure is only logged, so the caller will see no reply arrive.
            Logger.d(e.getMessage());
        }

        // This always returns null; the reply arrives later through run and GetResponse.
        return null;
    }


}
