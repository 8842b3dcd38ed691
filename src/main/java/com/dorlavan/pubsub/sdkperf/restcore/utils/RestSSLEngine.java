/*
 * Wraps a server-mode SSLEngine for one SocketChannel. It drives the TLS handshake and then
 * encrypts or decrypts single buffers. The SSLContext is a static shared by every instance, and
 * each constructor calls InitEngine to create an engine and four buffers sized from its session.
 * The expected order is construction, then doHandShake, then encrypt and decrypt on the same
 * instance. engineRes keeps the result of the last wrap or unwrap, and getEngResStatus reports
 * that result.
 */
package com.dorlavan.pubsub.sdkperf.restcore.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class RestSSLEngine {
    /**
     * Static, so all instances share one context. Setting it through setSSlContext affects only
     * engines created afterwards.
     */
    public static SSLContext _sslContext;
    private SSLEngine engine;
    private SSLEngineResult engineRes;
    
    ByteBuffer outAppData;
    ByteBuffer inAppData;
    ByteBuffer inNetData;
    ByteBuffer outNetData;
    
    public RestSSLEngine(SSLContext sc){
        // Only the first non-null context passed in is kept; later constructor arguments are
        // ignored while one is set.
        if (_sslContext == null)
            _sslContext = sc;
        InitEngine();
    }
    
    public SSLEngine getSSlEngine(){
        return this.engine;
    }
    
    public static void setSSlContext(SSLContext sc){
        _sslContext =sc;
    }
    
    /**
     * When no context is set, the engine and buffers remain null.
     */
    public void InitEngine(){
        if (_sslContext != null) {
            this.engine = _sslContext.createSSLEngine();
            // Server mode means the peer opens the handshake, so the first useful step is usually
            // NEED_UNWRAP.
            this.engine.setUseClientMode(false); 
            
            // Application buffers use the session's application buffer size, and network buffers
            // use its larger packet size.
            this.outAppData = ByteBuffer.allocate(this.engine.getSession().getApplicationBufferSize());
            this.inAppData = ByteBuffer.allocate(this.engine.getSession().getApplicationBufferSize());
            this.inNetData = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
            this.outNetData = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
        } 
    }
    
    public boolean doHandShake(SocketChannel socket) throws Exception{
        if (!socket.isConnected())
            return false;
        this.outAppData.clear();
        this.inAppData.clear();
        this.inNetData.clear();
        this.outNetData.clear();
        //Make sure we have a socket to use and a SSL Engine
        if (this.engine == null|| socket == null) {
            return false;
        }
        else {
            //Begin your handshking
            engine.beginHandshake();
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            //Loop while your are not Finished or have found that you are not in negotiation with your peer
            while (hs != SSLEngineResult.HandshakeStatus.FINISHED && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                switch (hs) {
                //Case you have received data
                case NEED_UNWRAP:
                    //Read all the data 
                    int read = 1;
                    // Reading continues until read returns 0. A return of -1 means the peer closed
                    // the channel.
                    while (read > 0) {
                        read = socket.read(this.inNetData);
                        if (read == -1)
                            throw new IOException("channel closed");
                    }     //Unwrap the data
                    // Flip lets the engine read what was received. Compact then keeps any
                    // unconsumed bytes, such as part of a record, for the next unwrap.
                    this.inNetData.flip();
                    this.engineRes = this.engine.unwrap(this.inNetData, this.outAppData);
                    this.inNetData.compact();
                    //Check if we got everything right after unwrapping your respone
                    switch (this.engineRes.getStatus()) {
                        case BUFFER_OVERFLOW:
                            System.out.println("overFlow");
                            break;
                        // The record is incomplete, so the status stays NEED_UNWRAP and the next
                        // pass reads more bytes.
                        case BUFFER_UNDERFLOW:
                            // do nothing
                            break;
                        case CLOSED:
                            return false;
                        case OK:
                            break;
                        default:
                            break;
                    }   
                    break;
                
                case NEED_WRAP:
                    //Wrap your message
                    this.outNetData.clear();
                    // inAppData is empty here, so the engine writes only handshake records into
                    // outNetData.
                    this.engineRes = this.engine.wrap(this.inAppData, this.outNetData);
                    //Prepare the wrapped data for writing
                    this.outNetData.flip();
                    //Check if we got everything right after wrapping your message
                    switch (this.engineRes.getStatus()) {
                        case OK:
                            // this is the only status which this code will take care
                            while (outNetData.hasRemaining())
                                if ((socket.write(outNetData))<0)
                                    throw new Exception("Channel Has been Closed");
                            break;
                        case BUFFER_OVERFLOW:
                            System.out.println("overFlow");
                            break;
                        case BUFFER_UNDERFLOW:
                            System.out.println("underFlowa");
                            break;
                        case CLOSED:
                            return false;
                        default:
                            break;
                    }
                    break;
                    
                case NEED_TASK:
                    //Run you tasks
                    Runnable r = engine.getDelegatedTask();
                    r.run();
                    break;
                case FINISHED:
                    //Your are finished with your handshake, you can go home now.
                    System.out.println("finished");
                    break;
                case NOT_HANDSHAKING:
                    break;
                default:
                    throw new IllegalArgumentException("Inexpected/Unhadled SSLEngineResult :" + hs);
                }   
                // The loop re-reads the status after every step and ends on FINISHED or
                // NOT_HANDSHAKING.
                hs = this.engine.getHandshakeStatus();
                
            }
        }
        return true;
    }
    
    public SSLEngineResult.Status getEngResStatus(){
        if (this.engineRes == null)
            return null;
        return this.engineRes.getStatus();
    }
    
    /**
     * Returns the instance's own outNetData, flipped for reading. It is reused, so the caller must
     * finish writing it before the next encrypt. The result is null when the session is invalid,
     * the engine is closed or there is an underflow.
     */
    public ByteBuffer encrypt(ByteBuffer buff) throws SSLException{
        this.outNetData.clear();
        if (this.isValidSession()){
            this.engineRes =this.engine.wrap(buff, this.outNetData);
            switch (this.engineRes.getStatus()) {
            
            case BUFFER_OVERFLOW:
                // On overflow the buffer doubles, for example 16709 to 33418 bytes. buff is
                // rewound to position 0 and the wrap is retried, recursing until it fits.
                this.outNetData = ByteBuffer.allocate( this.outNetData.capacity()*2);
                buff.position(0);
                return encrypt(buff);
            case BUFFER_UNDERFLOW:
                return null;
            case OK:
                this.outNetData.flip();
                return this.outNetData;
            case CLOSED:
                return null;
            default:
                return null;
            
        } }
        else {
            return null;
        }
    }
    
    /**
     * inNetData must be in read mode. It is compacted after the unwrap, so leftover bytes of a
     * partial record stay in it for the next call.
     */
    public ByteBuffer decrypt(ByteBuffer inNetData) throws SSLException{
        if (!isValidSession()) {
            return null;
        }
        outAppData.clear(); 
        engineRes = engine.unwrap(inNetData, outAppData); 
        inNetData.compact();
        switch (engineRes.getStatus()) {
        case BUFFER_OVERFLOW:
            // The new application buffer is twice the network buffer's capacity. inNetData is
            // flipped back to read mode before the retry.
            outAppData = ByteBuffer.allocate( this.outNetData.capacity()*2);
            inNetData.flip();
            return decrypt(inNetData);
        case BUFFER_UNDERFLOW:
            // do nothing
            return null;
        case OK:
            // The returned buffer is the shared outAppData, and the next decrypt clears it.
            outAppData.flip();
            return outAppData;
        case CLOSED:
            return null;

        default:
            return null;
        }
    }

    public boolean isValidSession(){
        // This reflects whether the engine's current session is still valid, for example that it
        // has not been invalidated.
        if (this.engine.getSession().isValid())
            return true;
        else
            return false;
    }

}
