// Stand-in for the menu part of the Nexora game-server adapter (manifest chunks, menu actions, confirmations); not the adapter's code.
package host.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonParser;

import host.backend.Backend;

public final class MenuAdapter {
    public static final String ACTION_CHANNEL = "nxcosmetic:menu_action";
    public static final String RESPONSE_CHANNEL = "nxcosmetic:confirm_response";
    private static final String MENU_CHANNEL = "nxcosmetic:menu";
    private static final String CONFIRM_CHANNEL = "nxcosmetic:confirm";
    private static final String UNLOCK_ACTION = "shop:unlock";
    /** Small enough that the manifest always takes several chunks. */
    private static final int CHUNK_BYTES = 256;

    private final Backend backend;
    private final ServerLink link;
    private final byte[] manifest;
    private final long revision;
    private final Map<String, String> slots = new HashMap<>();
    private UUID session;
    private UUID pendingRequest;
    private String pendingCosmetic;

    public MenuAdapter(Backend backend, ServerLink link) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.link = Objects.requireNonNull(link, "link");
        manifest = data("menu.json");
        revision = JsonParser.parseString(new String(manifest, StandardCharsets.UTF_8)).getAsJsonObject().get("revision").getAsLong();
        // The catalog names each item's slot, which equip and unequip need.
        JsonParser.parseString(new String(data("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("items")
                .forEach(item -> slots.put(item.getAsJsonObject().get("id").getAsString(), item.getAsJsonObject().get("slot").getAsString()));
    }

    /** The C2S channels this part accepts. */
    public Set<String> channels() {
        return Set.of(ACTION_CHANNEL, RESPONSE_CHANNEL);
    }

    /** Sends the manifest as gzipped chunks: "NXM1", version 1, type 1, session, revision, transfer, count, index, lengths, SHA-256 of the gzip, data. */
    public void sessionStarted(UUID sessionId) {
        session = sessionId;
        pendingRequest = null;
        byte[] gzip = gzip(manifest);
        byte[] digest = sha256(gzip);
        UUID transfer = UUID.randomUUID();
        int count = (gzip.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        for (int index = 0; index < count; index++) {
            byte[] data = Arrays.copyOfRange(gzip, index * CHUNK_BYTES, Math.min(gzip.length, (index + 1) * CHUNK_BYTES));
            ByteBuffer frame = header("NXM1", 1, sessionId, 8 + 16 + 2 + 2 + 4 + 4 + 32 + 2 + data.length).putLong(revision);
            putUuid(frame, transfer).putShort((short) count).putShort((short) index).putInt(gzip.length).putInt(manifest.length)
                    .put(digest).putShort((short) data.length).put(data);
            link.send(MENU_CHANNEL, frame.array());
        }
    }

    public void receive(String channel, byte[] body) {
        ByteBuffer in = ByteBuffer.wrap(body);
        try {
            if (channel.equals(ACTION_CHANNEL)) action(in);
            else if (channel.equals(RESPONSE_CHANNEL)) response(in);
        } catch (RuntimeException exception) {
            System.err.println("[server] bad menu payload on " + channel + ": " + exception);
        }
    }

    /** "NXA1", version 1, session, manifest revision, cosmetic id, action id. */
    private void action(ByteBuffer in) {
        if (!magic(in, "NXA1") || !readUuid(in).equals(session) || in.getLong() != revision) return;
        String cosmeticId = readString(in);
        String actionId = readString(in);
        if (in.hasRemaining()) return;
        UUID player = link.playerId();
        boolean owned = backend.owns(player, cosmeticId);
        switch (actionId) {
            case "nxcosmetic:equip" -> { if (owned) slot(cosmeticId).ifPresent(slot -> backend.equip(player, slot, cosmeticId)); }
            case "nxcosmetic:unequip" -> { if (owned) slot(cosmeticId).ifPresent(slot -> backend.equip(player, slot, null)); }
            case UNLOCK_ACTION -> {
                if (owned) return;
                pendingRequest = UUID.randomUUID();
                pendingCosmetic = cosmeticId;
                String name = cosmeticId.replace("<", "\\<");
                confirmation(0, pendingRequest, "<gold>Unlock cosmetic</gold>",
                        "Add <white>" + name + "</white> to your collection?\n<gray>It is free on this server.</gray>",
                        "<green>Unlock</green>", "Cancel");
            }
            default -> { }
        }
    }

    /** "NXR1", version 1, session, request, choice (0 primary, 1 secondary, 2 dismissed). */
    private void response(ByteBuffer in) {
        if (!magic(in, "NXR1") || !readUuid(in).equals(session)) return;
        UUID request = readUuid(in);
        int choice = in.get();
        if (in.hasRemaining() || !request.equals(pendingRequest)) return;
        pendingRequest = null;
        if (choice == 0) backend.grant(link.playerId(), pendingCosmetic);
        confirmation(1, request);
    }

    /** "NXC1", version 1, type (0 open, 1 close), session, request, then for open four UTF-8 strings. */
    private void confirmation(int type, UUID request, String... texts) {
        byte[][] encoded = Arrays.stream(texts).map(text -> text.getBytes(StandardCharsets.UTF_8)).toArray(byte[][]::new);
        ByteBuffer frame = header("NXC1", type, session, 16 + Arrays.stream(encoded).mapToInt(bytes -> 2 + bytes.length).sum());
        putUuid(frame, request);
        for (byte[] bytes : encoded) frame.putShort((short) bytes.length).put(bytes);
        link.send(CONFIRM_CHANNEL, frame.array());
    }

    private Optional<String> slot(String cosmeticId) {
        return Optional.ofNullable(slots.get(cosmeticId));
    }

    private static byte[] data(String name) {
        try (InputStream in = Objects.requireNonNull(MenuAdapter.class.getResourceAsStream("/hostdata/" + name), name)) {
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static ByteBuffer header(String magic, int type, UUID sessionId, int rest) {
        ByteBuffer frame = ByteBuffer.allocate(4 + 2 + 1 + 16 + rest).put(magic.getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).put((byte) type);
        return putUuid(frame, sessionId);
    }

    private static ByteBuffer putUuid(ByteBuffer buffer, UUID id) {
        return buffer.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
    }

    private static boolean magic(ByteBuffer in, String magic) {
        byte[] head = new byte[4];
        in.get(head);
        return Arrays.equals(head, magic.getBytes(StandardCharsets.US_ASCII)) && in.getShort() == 1;
    }

    private static UUID readUuid(ByteBuffer in) {
        return new UUID(in.getLong(), in.getLong());
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[Short.toUnsignedInt(in.getShort())];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
