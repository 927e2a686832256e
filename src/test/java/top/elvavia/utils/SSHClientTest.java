/*
 * Exercises SSHClient against an in-process test server whose files live in a JUnit temporary
 * folder. It covers shell output reaching the text and byte callbacks, SFTP upload and download, a
 * retry with the next algorithm set after a negotiation failure, no retry after a wrong password,
 * and the refusal of every operation before connect. One server is started before all tests and
 * stopped after them, so the tests share it and its folder.
 */
package top.elvavia.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static top.elvavia.utils.TestSshServer.PASSWORD;

class SSHClientTest {
    @TempDir
    static Path root;
    static TestSshServer server;

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty buffer. A
     * synchronized StringBuffer is used because the test polls it while output arrives
     * asynchronously.
     */
    private final StringBuffer output = new StringBuffer();

    @BeforeAll
    static void start() throws IOException {
        server = new TestSshServer(root);
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    @Test
    void shellOutputReachesTheCallback() throws Exception {
        try (SSHClient ssh = server.client(PASSWORD, output::append)) {
            ssh.connect(10000);
            // The remote shell computes 6*7, so seeing 42 proves the command ran rather than its
            // text being echoed back.
            assertTrue(ssh.sendCommand("echo $((6*7))\n"));
            // The test polls every 50 ms for up to 10 seconds because shell output arrives
            // asynchronously.
            long deadline = System.currentTimeMillis() + 10000;
            while (!output.toString().contains("42") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(output.toString().contains("42"), output::toString);
        }
    }

    @Test
    void shellBytesReachTheByteCallbackUnchanged() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The text callback is null, so only the byte callback receives output.
        try (SSHClient ssh = server.client(PASSWORD, null, b -> bytes.write(b, 0, b.length))) {
            ssh.connect(10000);
            // printf turns octal 377 into the single byte 0xFF, which never occurs in UTF-8, so
            // finding it checks that the byte callback gets raw bytes rather than decoded text.
            assertTrue(ssh.sendCommand("printf '\\377\\n'\n"));
            long deadline = System.currentTimeMillis() + 10000;
            while (bytes.toString("ISO-8859-1").indexOf('\u00ff') < 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(bytes.toString("ISO-8859-1").indexOf('\u00ff') >= 0, bytes::toString);
        }
    }

    @Test
    void sftpUploadAndDownload() throws Exception {
        byte[] body = "zhao-utils sftp body".getBytes(StandardCharsets.UTF_8);
        List<SftpException> errors = new ArrayList<>();
        try (SSHClient ssh = server.client(PASSWORD, output::append)) {
            ssh.connect(10000);
            // The remote name is relative, and the server's virtual file system places it inside
            // root, where the test reads it back directly.
            ssh.sendFile(new ByteArrayInputStream(body), "upload.txt", null, null, errors::add);
            assertArrayEquals(body, Files.readAllBytes(root.resolve("upload.txt")));
            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            ssh.downloadFile("upload.txt", downloaded, null, null, errors::add);
            assertArrayEquals(body, downloaded.toByteArray());
            assertTrue(errors.isEmpty());
            // The test expects a missing remote file to be reported once through the error
            // callback rather than thrown.
            ssh.downloadFile("missing.txt", new ByteArrayOutputStream(), null, null, errors::add);
            assertEquals(1, errors.size());
        }
    }

    @Test
    void negotiationFailureTriesTheNextAlgorithmSet() throws Exception {
        // This second server accepts only AES-128-CBC, so the test expects the client's first
        // algorithm set to fail and its second attempt to connect, as logged in the output.
        try (TestSshServer cbcOnly = new TestSshServer(root, BuiltinCiphers.aes128cbc);
             SSHClient ssh = cbcOnly.client(PASSWORD, output::append)) {
            ssh.connect(10000);
            assertTrue(output.toString().contains("Connected ok (attempt 2)"), output::toString);
        }
    }

    @Test
    void wrongPasswordIsThrownWithoutAnotherAttempt() {
        SSHClient ssh = server.client("wrong", output::append);
        // The test expects an authentication failure to be thrown after the first attempt, with no
        // second one logged.
        assertThrows(JSchException.class, () -> ssh.connect(10000));
        assertTrue(output.toString().contains("attempt 1 failed"), output::toString);
        assertFalse(output.toString().contains("attempt 2"), output::toString);
    }

    @Test
    void beforeConnectNothingIsSent() throws IOException {
        SSHClient ssh = server.client(PASSWORD, output::append);
        // Before connect, the test expects sendCommand to return false and each transfer to report
        // one error, two in all.
        assertFalse(ssh.sendCommand("ls\n"));
        List<SftpException> errors = new ArrayList<>();
        ssh.sendFile(new ByteArrayInputStream(new byte[1]), "never.txt", null, null, errors::add);
        ssh.downloadFile("never.txt", new ByteArrayOutputStream(), null, null, errors::add);
        assertEquals(2, errors.size());
    }
}
