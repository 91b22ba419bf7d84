/*
 * Runs a local HTTP server that answers any path ending in .wav with a fixed audio byte array and
 * anything else with 404, and hands its URLs to VoiceMessagingMgr as if they were the middleware's
 * answers. The manager's proxy is built on a RecordingGap so the URL request script can be
 * checked, and a Recorder turns download outcomes into event strings that download() waits on. The
 * tests then inspect the files the manager keeps: their stored content, playback decryption,
 * deletion of files for messages missing from the history, and removal when the key phrase
 * changes.
 */
package com.lorrero.otc.infra.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.VoiceMessagingProxy;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice messages kept on the device: encrypted at rest, decrypted for playback, wiped with the key. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessagingMgrTest {

    /**
     * The readable words inside the audio let the at-rest check search the stored bytes for
     * plaintext.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt voice message audio".getBytes();

    private HttpServer server;
    private VoiceMessagingMgr vmMgr;
    private final RecordingGap gap = new RecordingGap();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vm/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".wav");
            // A length of -1 sends the 404 with no body; for a .wav path the exact length is
            // declared before the bytes are written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) {
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        vmMgr = OtcApplication.getVoiceMessagingMgr();
        // With this proxy, requests to the middleware are recorded instead of sent.
        vmMgr.setProxy(new VoiceMessagingProxy(gap));
        vmMgr.addObserver(new Recorder());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vm/" + name;
    }

    /**
     * Asks for the message's file; the middleware's answer, its URL, reaches the manager through
     * the proxy. Waits for the outcome of the download.
     */
    private String download(String id, String url) throws InterruptedException {
        int before = events.size();
        // The first call finds no file, so it returns null and asks the middleware for the URL;
        // that request is the most recent script.
        assertNull(vmMgr.getMessageFile(id));
        assertEquals("window.OTCGap.getRoot().messagingMgr.getMessageUrl(\"" + id + "\")", gap.scripts.get(gap.scripts.size() - 1));
        // The URL is delivered as the middleware's response would be, and the download then runs
        // off the test thread.
        vmMgr.onUrlResponse(id, url);
        // Waits for one new event; if none comes within about five seconds, events.get(before)
        // throws.
        for (int i = 0; i < 500 && events.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.get(before);
    }

    @Test
    public void aDownloadedMessageIsKeptEncryptedAndPlayedDecrypted() throws Exception {
        assertEquals("downloaded vm1", download("vm1", url("vm1.wav")));

        String kept = vmMgr.getMessageFile("vm1");
        assertNotNull(kept);
        File dir = new File(kept).getParentFile();
        // The message directory holds only the stored file, with no plaintext copy beside it.
        assertEquals(1, dir.listFiles().length);
        byte[] stored = Files.readAllBytes(new File(kept).toPath());
        // The stored bytes must not contain the audio's readable words.
        assertFalse(new String(stored).contains("voice message audio"));

        // Decryption writes a separate file with the original bytes, and removeDecryptedVoicemail
        // deletes that file.
        File played = vmMgr.decryptVoicemail(kept);
        assertArrayEquals(AUDIO, Files.readAllBytes(played.toPath()));
        vmMgr.removeDecryptedVoicemail();
        assertFalse(played.exists());
    }

    @Test
    public void aMissingUrlOrAFailedDownloadKeepsNothing() throws Exception {
        // An empty URL must fail without a fetch, and a path without .wav gets a 404; both are
        // reported as failed.
        assertEquals("failed vm2", download("vm2", ""));
        assertEquals("failed vm3", download("vm3", url("missing")));
        File dir = new File(Environment.getExternalStorageDirectory(), "OpenTouch/vm");
        // Either the directory was never created or it is empty, so a failed download leaves no
        // partial file.
        assertTrue(!dir.exists() || dir.listFiles().length == 0);
    }

    @Test
    public void loadedMessagesKeepTheirFilesAndOthersAreDeleted() throws Exception {
        download("kept", url("a.wav"));
        download("gone", url("b.wav"));
        String keptFile = vmMgr.getMessageFile("kept");
        String goneFile = vmMgr.getMessageFile("gone");

        VoiceMessagingWallItem vm = new VoiceMessagingWallItem();
        vm.setId("kept");
        vm.setBeginDate(new java.util.Date());
        Contact sender = new Contact();
        sender.addOtPhoneNumber("2001", Contact.PhoneType.WORK);
        vm.getContacts().add(sender);
        // Only kept is entered into the history, with a begin date and a sender; gone is never
        // added.
        OtcApplication.getHistoryMgr().onVoiceMessageCreated(vm);
        // Once loading finishes, the test expects the file of kept to remain and the file of gone
        // to be deleted.
        vmMgr.onVmLoadFinished();

        assertTrue(new File(keptFile).exists());
        assertFalse(new File(goneFile).exists());
    }

    @Test
    public void aNewKeyPhraseWipesStoredMessages() throws Exception {
        download("vm1", url("vm1.wav"));
        String kept = vmMgr.getMessageFile("vm1");
        OtcApplication app = OtcApplication.getInstance();
        // The key phrase is read from default shared preferences under pref_phrase.
        String phrase = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_phrase", "");

        // started again with its key phrase: the message stays readable
        app.onCreate();
        // The manager is fetched again after onCreate, and with the same phrase it still decrypts
        // the file stored before.
        assertArrayEquals(AUDIO, Files.readAllBytes(OtcApplication.getVoiceMessagingMgr().decryptVoicemail(kept).toPath()));

        // started again without it: a new phrase, the message is gone
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_phrase").commit();
        // With the phrase removed, onCreate must leave the stored file deleted and a different
        // phrase saved.
        app.onCreate();
        assertFalse(new File(kept).exists());
        String newPhrase = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_phrase", "");
        // The new phrase must be non-empty and differ from the old one.
        assertFalse(newPhrase.isEmpty() || newPhrase.equals(phrase));
    }

    /**
     * Records only download outcomes and ignores the count and delete callbacks.
     */
    private class Recorder implements VoiceMessagingMgr.VoiceMessagingMgrObserver {
        @Override
        public void onVoiceMessageCountChanged(int unReadVoiceMessageNumber) {
        }

        @Override
        public void onVoiceMessageDeleted(String voiceMessageId) {
        }

        @Override
        public void onMessageFileDownloaded(String messageId) {
            events.add("downloaded " + messageId);
        }

        @Override
        public void onMessageFileDownloadFailed(String messageId) {
            events.add("failed " + messageId);
        }

        @Override
        public boolean equals(OtcObserver observer) {
            return observer == this;
        }
    }
}
