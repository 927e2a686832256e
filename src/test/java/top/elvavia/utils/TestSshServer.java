/*
 * Starts an Apache MINA SSHD server in its constructor and stops it in close, so callers either
 * use try-with-resources or start and stop it in lifecycle hooks. client builds an SSHClient for
 * the fixed user against whatever port the server bound. An optional cipher list narrows
 * negotiation, which lets a test force the client to fall back.
 */
package top.elvavia.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The tests' replacement for a real SSH host: Apache MINA SSHD in-process on 127.0.0.1 (port 0),
 * one user with a password, /bin/sh as the shell, SFTP on the given folder, an RSA host key.
 */
final class TestSshServer implements AutoCloseable {
    static final String USER = "zhao";
    static final String PASSWORD = "secret";

    private final SshServer server = SshServer.setUpDefaultServer();

    @SafeVarargs
    TestSshServer(Path root, NamedFactory<Cipher>... onlyCiphers) throws IOException {
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        server.setKeyPairProvider(hostKey);
        server.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port. client reads the bound port through
        // getPort, so it works only after start.
        server.setPort(0);
        // Only the fixed user together with the fixed password is accepted, so any other password
        // fails authentication.
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP paths resolve inside root, so relative names land in the test's folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        // With no ciphers given, the server keeps its default cipher list.
        if (onlyCiphers.length > 0) {
            server.setCipherFactories(Arrays.asList(onlyCiphers));
        }
        server.start();
    }

    SSHClient client(String password, Consumer<String> callback) {
        return client(password, callback, null);
    }

    SSHClient client(String password, Consumer<String> callback, Consumer<byte[]> callbackBytes) {
        // Shell output passed to the text callback is decoded as UTF-8.
        return new SSHClient(USER, "127.0.0.1", password, server.getPort(), callback, callbackBytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        // Passing true stops the server immediately instead of waiting for open sessions to close.
        server.stop(true);
    }
}
