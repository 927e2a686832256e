/*
 * Wraps one SSH connection that logs in with a password. connect tries each algorithm
 * configuration in turn, then opens an interactive vt100 shell channel and, if the server allows
 * it, an SFTP channel on the same session. ResponseRunner reads the shell's output on a single
 * background thread and hands it to the byte callback, while status and error messages go to the
 * string callback as ANSI-coloured lines. Calls follow the order constructor, connect, then
 * sendCommand, sendFile or downloadFile, and finally close. Before connect the channel fields are
 * null, so sendCommand returns false and the SFTP methods pass an SSH_FX_NO_CONNECTION error to
 * their exception handler.
 */
package top.elvavia.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class SSHClient implements AutoCloseable {

    private final String user;
    private final String host;
    private final String password;
    private final int port;
    private final Consumer<String> callback;
    private final Consumer<byte[]> callbackBytes;
    private final Charset charset;

    /**
     * A single worker keeps the shell reader off the caller's thread. It is created with the
     * object, and close only calls shutdown, which lets a reader that is already running go on
     * until its read ends.
     */
    private final ExecutorService responseThread = Executors.newSingleThreadExecutor();

    /**
     * Holds the shell channel's output stream and is set by connect. sendCommand writes to it only
     * after checking that channel exists and is connected.
     */
    OutputStream outputStream;
    private Session session;
    private ChannelShell channel;
    /**
     * Left null when opening or connecting the SFTP channel fails; both file methods test it
     * before every transfer.
     */
    private ChannelSftp sftp;


    /**
     * At least one consumer must be given. The missing one is built from the other by converting
     * through charset, so both fields are non-null afterwards and every message reaches the caller
     * either way. For example, passing only a String consumer makes callbackBytes decode each byte
     * chunk with charset before forwarding it.
     */
    public SSHClient(String user, String host, String password, int port, Consumer<String> callback, Consumer<byte[]> callbackBytes, Charset charset) {
        this.user = user;
        this.host = host;
        this.password = password;
        this.port = port;
        this.charset = charset;
        boolean callbackBytesNull = callbackBytes == null;
        boolean callbackNull = callback == null;
        if (callbackBytesNull && callbackNull) {
            throw new IllegalArgumentException("callbackBytes and callback cannot both be null");
        } else if (callbackBytesNull) {
            // The parameters are reassigned below, so each lambda captures an effectively final
            // copy, as Java requires.
            Consumer<String> finalCallback = callback;
            callbackBytes = d -> finalCallback.accept(new String(d, charset));
        } else {
            Consumer<byte[]> finalCallbackBytes = callbackBytes;
            callback = d -> finalCallbackBytes.accept(d.getBytes(charset));
        }
        this.callback = callback;
        this.callbackBytes = callbackBytes;
    }

    /**
     * Builds a fresh list of three JSch configurations, ordered from newer algorithms to older
     * ones, so connect tries the modern set first. All three share the same StrictHostKeyChecking
     * and PreferredAuthentications values; only the kex, host key, cipher and MAC lists differ.
     */
    private static List<Properties> getPropertiesList() {
        List<Properties> tryConfigs = new ArrayList<>();
        {
            Properties pDefault = new Properties();
            pDefault.put("StrictHostKeyChecking", "no");
            pDefault.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
            pDefault.put("kex", "curve25519-sha256,ecdh-sha2-nistp521,ecdh-sha2-nistp384,ecdh-sha2-nistp256,diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha1");
            pDefault.put("server_host_key", "ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,rsa-sha2-512,rsa-sha2-256,ssh-rsa");
            pDefault.put("cipher.s2c", "chacha20-poly1305@openssh.com,aes128-gcm@openssh.com,aes256-gcm@openssh.com,aes128-ctr,aes256-ctr");
            pDefault.put("cipher.c2s", "chacha20-poly1305@openssh.com,aes128-gcm@openssh.com,aes256-gcm@openssh.com,aes128-ctr,aes256-ctr");
            pDefault.put("mac.s2c", "hmac-sha2-512,hmac-sha2-256");
            pDefault.put("mac.c2s", "hmac-sha2-512,hmac-sha2-256");
            tryConfigs.add(pDefault);
        }
        {
            Properties mixed = new Properties();
            mixed.put("StrictHostKeyChecking", "no");
            mixed.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
            mixed.put("kex", "ecdh-sha2-nistp256,diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha1");
            mixed.put("server_host_key", "ecdsa-sha2-nistp256,ssh-rsa,ssh-ed25519");
            mixed.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc");
            mixed.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc");
            mixed.put("mac.s2c", "hmac-sha2-256,hmac-sha1");
            mixed.put("mac.c2s", "hmac-sha2-256,hmac-sha1");
            tryConfigs.add(mixed);
        }
        {
            Properties legacy = new Properties();
            legacy.put("StrictHostKeyChecking", "no");
            legacy.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
            legacy.put("kex", "diffie-hellman-group1-sha1,diffie-hellman-group14-sha1");
            legacy.put("server_host_key", "ssh-dss,ssh-rsa");
            legacy.put("cipher.s2c", "3des-cbc,aes128-cbc");
            legacy.put("cipher.c2s", "3des-cbc,aes128-cbc");
            legacy.put("mac.s2c", "hmac-sha1");
            legacy.put("mac.c2s", "hmac-sha1");
            tryConfigs.add(legacy);
        }
        return tryConfigs;
    }


    public void connect(int timeout) throws JSchException, IOException {
        this.connect(timeout, getPropertiesList());
    }

    /**
     * Tries each configuration in list order. The first one that connects is kept. A failure whose
     * message mentions an algorithm or negotiation moves on to the next set, and any other
     * JSchException, such as an authentication failure, is thrown at once. Once a session exists,
     * the shell channel must connect or the session is dropped and the error rethrown, while SFTP
     * failures are only reported.
     */
    public void connect(int timeout, List<Properties> properties) throws JSchException, IOException {
        JSch jsch = new JSch();
        callback.accept("\u001B[33m[zhao-utils.ssh] Connecting to " + host + " as " + user + "\r\n");
        int attempt = 0;
        boolean connected = false;
        JSchException lastException = null;
        for (Properties conf : properties) {
            attempt++;
            Session trySession = null;
            try {
                // Each attempt gets its own Session, so the settings of a failed attempt do not
                // carry over.
                trySession = jsch.getSession(user, host, port);
                trySession.setPassword(password);
                trySession.setConfig(conf);
                trySession.connect(timeout);
                this.session = trySession;
                callback.accept("\u001B[32m[zhao-utils.ssh] Connected ok (attempt " + attempt + ")!!!\r\n\u001B[0m");
                connected = true;
                break;
            } catch (JSchException e) {
                lastException = e;
                // Lowercased for the retry test below; a null message becomes empty, so such an
                // error is never retried.
                String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
                callback.accept("\u001B[31m[zhao-utils.ssh] Connection attempt " + attempt + " failed: " + e.getMessage() + "\r\n");
                // Releases a half-open session before either retrying or rethrowing.
                if (trySession != null && trySession.isConnected()) {
                    trySession.disconnect();
                }
                // only negotiation failures are retried with the next algorithm set
                if (msg.contains("algorithm") || msg.contains("negotiation")) {
                    callback.accept("\u001B[31m[zhao-utils.ssh] trying swatch algorithm...\r\n");
                } else {
                    throw e;
                }
            }
        }

        // Reached only when every configuration failed negotiation, since other errors were
        // rethrown inside the loop; the last negotiation error is the one thrown.
        if (!connected) {
            callback.accept("\u001B[31m[zhao-utils.ssh] All connection attempts failed.\r\n");
            if (lastException != null) {
                throw lastException;
            }
        }
        try {
            this.channel = (ChannelShell) session.openChannel("shell");
            channel.setPty(true);
            channel.setPtyType("vt100");
            this.outputStream = channel.getOutputStream();
            // The runner is created after channel is assigned because ResponseRunner copies the
            // channel reference in its constructor; it is submitted before channel.connect.
            responseThread.submit(new ResponseRunner(this));

            try {
                channel.connect(timeout);
            } catch (JSchException e) {
                callback.accept("\u001B[31m[zhao-utils.ssh] Channel (shell) connection failed: " + e.getMessage() + "\r\n");
                // On shell failure the session is disconnected so no login stays open without a
                // shell; the outer catch then also logs the error before rethrowing.
                if (session != null && session.isConnected()) {
                    session.disconnect();
                }
                throw e;
            }
        } catch (JSchException e) {
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            callback.accept("\u001B[31m[zhao-utils.ssh] Failed opening shell channel: " + e.getMessage() + "\r\n");
            throw e;
        }
        try {
            // SFTP is optional. Any failure here is logged as a warning and leaves sftp null
            // instead of failing connect, so the shell stays usable.
            this.sftp = (ChannelSftp) session.openChannel("sftp");
            try {
                sftp.connect(timeout);
                callback.accept("\u001B[32m[zhao-utils.ssh] SFTP channel connected.\r\n\u001B[0m");
            } catch (JSchException e) {
                callback.accept("\u001B[33m[zhao-utils.ssh] SFTP connect failed (ignored): " + e.getMessage() + "\r\n");
                if (sftp != null && sftp.isConnected()) {
                    sftp.disconnect();
                }
                this.sftp = null;
            }
        } catch (JSchException e) {
            callback.accept("\u001B[33m[zhao-utils.ssh] SFTP channel not available: " + e.getMessage() + "\r\n");
            this.sftp = null;
        }
    }

    /**
     * Encodes with the client charset and sends the bytes as they are. No line ending is added, so
     * the caller includes one when the remote shell should run the text.
     */
    public boolean sendCommand(String command) throws IOException {
        return this.sendCommand(command.getBytes(charset));
    }

    /**
     * Returns false and writes nothing when connect has not run or the shell has closed. Otherwise
     * each write is flushed at once, and a write IOException propagates to the caller.
     */
    public boolean sendCommand(byte[] command) throws IOException {
        if (channel == null || !channel.isConnected()) {
            callback.accept("\u001B[33m[zhao-utils.ssh] Channel is not connected.\r\n");
            return false;
        }
        outputStream.write(command);
        outputStream.flush();
        return true;
    }

    /**
     * Copies a source into the shell in chunks of up to 1024 bytes, trimming each chunk to its
     * read length. It stops early when sendCommand reports a closed channel. Read and write
     * IOExceptions land in the same catch and are reported through the string callback instead of
     * being thrown, and the source is closed in every case.
     */
    public void sendCommand(InputStream command) {
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = command.read(buffer)) != -1) {
                if (!sendCommand(Arrays.copyOfRange(buffer, 0, len))) {
                    return;
                }
            }
        } catch (IOException e) {
            callback.accept("\u001B[31m[zhao-utils.ssh] Error reading from input stream: " + e.getMessage() + "\r\n");
        } finally {
            try {
                if (command != null) {
                    command.close();
                }
            } catch (IOException e) {
                callback.accept("\u001B[31m[zhao-utils.ssh] Error closing input stream: " + e.getMessage() + "\r\n");
            }
        }
    }

    public void sendFile(InputStream inputStream, String filePath, SftpProgressMonitor sftpProgressMonitor, Consumer<String> callback, Consumer<SftpException> exceptionHandler) {
        this.sendFile(null, inputStream, filePath, sftpProgressMonitor, callback, exceptionHandler);
    }

    public void downloadFile(String remotePath, OutputStream outputStream, SftpProgressMonitor sftpProgressMonitor, Consumer<String> callback, Consumer<SftpException> exceptionHandler) {
        this.downloadFile(null, remotePath, outputStream, sftpProgressMonitor, callback, exceptionHandler);
    }

    /**
     * Uploads through the shared SFTP channel. A non-null workDir is applied with cd, which
     * changes the channel's current directory for later transfers too, and a relative filePath
     * resolves against it. The callback parameter shadows the field and receives filePath only
     * after put returns. SftpExceptions, including the one raised when sftp is null, go to
     * exceptionHandler and are dropped when it is null.
     */
    public void sendFile(String workDir, InputStream inputStream, String filePath, SftpProgressMonitor sftpProgressMonitor, Consumer<String> callback, Consumer<SftpException> exceptionHandler) {
        try {
            if (sftp == null) {
                throw new SftpException(ChannelSftp.SSH_FX_NO_CONNECTION, "SFTP channel not available");
            }
            if (workDir != null) {
                sftp.cd(workDir);
            }
            sftp.put(inputStream, filePath, sftpProgressMonitor);
            if (callback != null) {
                callback.accept(filePath);
            }
        } catch (SftpException e) {
            if (exceptionHandler != null) {
                exceptionHandler.accept(e);
            }
        }
    }

    /**
     * Mirrors sendFile for downloads: it has the same cd side effect, passes remotePath to the
     * callback on success, and routes errors to exceptionHandler or drops them.
     */
    public void downloadFile(String workDir, String remotePath, OutputStream outputStream, SftpProgressMonitor sftpProgressMonitor, Consumer<String> callback, Consumer<SftpException> exceptionHandler) {
        try {
            if (sftp == null) {
                throw new SftpException(ChannelSftp.SSH_FX_NO_CONNECTION, "SFTP channel not available");
            }
            if (workDir != null) {
                sftp.cd(workDir);
            }
            sftp.get(remotePath, outputStream, sftpProgressMonitor);
            if (callback != null) {
                callback.accept(remotePath);
            }
        } catch (SftpException e) {
            if (exceptionHandler != null) {
                exceptionHandler.accept(e);
            }
        }
    }

    @Override
    public void close() {
        // Stops the executor from taking new work first. It then disconnects the shell channel
        // before its session, each after a null and connected check, closes the shell output
        // stream and logs the closure.
        responseThread.shutdown();
        if (channel != null && channel.isConnected()) {
            channel.disconnect();
        }
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
        IOUtils.close(outputStream);
        callback.accept("\u001B[33m[zhao-utils.ssh] Connection closed.\r\n");
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the derived consumer when only a byte consumer was supplied.
     */
    public Consumer<String> getCallback() {
        return callback;
    }

    public Consumer<byte[]> getCallbackBytes() {
        return callbackBytes;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * Pumps the shell's output to the byte callback until end of stream. Being static, it copies
     * the channel, charset and consumer from the client at construction and does not read the
     * client's fields again.
     */
    public static class ResponseRunner implements Runnable {
        private final Consumer<byte[]> callback;
        private final ChannelShell channel;
        private final Charset charset;

        public ResponseRunner(SSHClient sshClient) {
            this.channel = sshClient.channel;
            this.charset = sshClient.charset;
            this.callback = sshClient.callbackBytes != null ? sshClient.callbackBytes
                    : d -> sshClient.callback.accept(new String(d, charset));
        }

        @Override
        public void run() {
            // The 65535-byte buffer is reused across reads. Each chunk is copied to its exact
            // length before being handed over, so the consumer can keep it while the next read
            // overwrites the buffer.
            byte[] buffer = new byte[65535];
            try (InputStream inputStream = channel.getInputStream()) {
                int i;
                while ((i = inputStream.read(buffer)) != -1) {
                    callback.accept(Arrays.copyOfRange(buffer, 0, i));
                }
            } catch (IOException e) {
                // A read failure ends the loop and is delivered as one encoded warning line
                // through the same byte callback, so it appears among the shell output.
                callback.accept(("\u001B[33m[zhao-utils.ssh] Error: " + e.getMessage() + "\r\n").getBytes(charset));
            }
        }
    }
}
