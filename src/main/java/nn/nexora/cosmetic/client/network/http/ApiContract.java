/*
 * Turns decoded backend responses into client model objects, and throws a contract
 * NetworkException at the first rule a response breaks. The session check runs on the token
 * exchange response: it checks that the token, identity, origins and lifetime match what the
 * caller expected. The catalog check walks every item and rejects duplicate ids, then hands each
 * item to catalogItem. catalogItem in turn checks each asset and builds display options from the
 * metadata object. Player state is checked the same way. All of these steps share the id, UUID,
 * timestamp and text helpers, and the class keeps no mutable state between calls.
 */
package nn.nexora.cosmetic.client.network.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import nn.nexora.cosmetic.client.model.AssetDescriptor;
import nn.nexora.cosmetic.client.model.AssetRole;
import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.CosmeticKind;
import nn.nexora.cosmetic.client.model.CosmeticOptions;
import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;
import nn.nexora.cosmetic.client.model.SessionCredentials;

public final class ApiContract {
    /**
     * Upper bounds on the catalog size and the asset count per item. MAX_ASSET_BYTES is 8 × 1024 ×
     * 1024, so one asset may be at most 8 MiB.
     */
    private static final int MAX_CATALOG_ITEMS = 10_000;
    private static final int MAX_ASSETS_PER_ITEM = 8;
    private static final long MAX_ASSET_BYTES = 8_388_608L;
    /**
     * Ids are 1 to 64 characters and must start with a lowercase letter or digit. The pattern is
     * matched after lowercasing, so upper-case input can still pass.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern SHA256 = Pattern.compile("[a-fA-F0-9]{64}");
    /**
     * Metadata keys that every cosmetic kind may carry. Accessories get extra keys in options.
     */
    private static final Set<String> COMMON_METADATA = Set.of("frames", "ticks_per_frame", "author");

    /**
     * The caller supplies the origin, session and player it expects. The response must match all
     * three before any credentials are returned.
     */
    public SessionCredentials session(WireDtos.ExchangeResponse raw, URI expectedOrigin,
            UUID expectedSession, UUID expectedPlayer) {
        // These cheap field checks run before any parsing. The lifetime the backend declares must
        // be between 1 and 3600 seconds.
        if (raw == null || !"Bearer".equals(raw.tokenType()) || raw.protocolVersion() != 1
                || raw.accessToken() == null || raw.accessToken().isBlank()
                || raw.accessToken().length() > 16_384 || raw.expiresIn() < 1L || raw.expiresIn() > 3_600L) {
            throw NetworkException.contract("backend returned an invalid access token response");
        }
        UUID sessionId = canonicalUuid(raw.sessionId(), "session_id");
        UUID playerId = canonicalUuid(raw.playerId(), "player_id");
        // The ids are compared only after they are parsed in canonical form. A null expected id
        // also fails here, because equals returns false.
        if (!sessionId.equals(expectedSession) || !playerId.equals(expectedPlayer)) {
            throw NetworkException.contract("backend token identity does not match the Minecraft session");
        }
        URI apiOrigin = EndpointPolicy.apiOrigin(raw.apiBaseUrl());
        if (!EndpointPolicy.sameOrigin(expectedOrigin, apiOrigin)) {
            throw NetworkException.contract("backend changed API origin during exchange");
        }
        // The realtime endpoint is checked against the API origin that was just validated, not
        // against the caller's origin.
        URI realtime = EndpointPolicy.realtime(raw.realtimeUrl(), apiOrigin);
        Instant expiresAt = instant(raw.expiresAt(), "expires_at");
        // One clock reading is used for both bounds. With it, expiresAt at now+4s is rejected,
        // now+3600s is accepted and now+3606s is rejected; the upper bound allows 5 seconds of
        // clock slack.
        Instant now = Instant.now();
        if (!expiresAt.isAfter(now.plusSeconds(5)) || expiresAt.isAfter(now.plusSeconds(3_605))) {
            throw NetworkException.contract("backend returned an invalid token lifetime");
        }
        return new SessionCredentials(raw.accessToken(), apiOrigin, realtime, sessionId, playerId, expiresAt);
    }

    public Map<String, CatalogItem> catalog(WireDtos.CatalogResponse raw) {
        if (raw == null || raw.items() == null || raw.items().size() > MAX_CATALOG_ITEMS) {
            throw NetworkException.contract("backend returned an invalid catalog");
        }
        // The id set holds every normalized id, including ids of items that catalogItem later
        // skips. So a duplicate is rejected even when one copy has an unknown kind.
        Map<String, CatalogItem> result = new HashMap<>(raw.items().size());
        Set<String> identifiers = new HashSet<>();
        for (WireDtos.CatalogItemResponse item : raw.items()) {
            // Ids are normalized before the duplicate check, so "Hat" and " hat" collide.
            String normalized = cosmeticId(item == null ? null : item.id());
            if (!identifiers.add(normalized)) {
                throw NetworkException.contract("backend returned a duplicate cosmetic id");
            }
            // Skipped items are left out of the map. The map is keyed by the same normalized id.
            catalogItem(item).ifPresent(parsed -> result.put(parsed.id(), parsed));
        }
        return Map.copyOf(result);
    }

    /**
     * A disabled item is an error, not a skip. The id and name are checked before kind and slot,
     * so an unknown-kind item with a bad name still throws.
     */
    public Optional<CatalogItem> catalogItem(WireDtos.CatalogItemResponse raw) {
        if (raw == null || !raw.enabled()) {
            throw NetworkException.contract("catalog contains a disabled or empty cosmetic");
        }
        String id = cosmeticId(raw.id());
        String name = requiredText(raw.name(), 80, "cosmetic name");
        Optional<CosmeticKind> parsedKind = CosmeticKind.fromWire(raw.kind());
        Optional<CosmeticSlot> parsedSlot = CosmeticSlot.fromWire(raw.slot());
        if (parsedKind.isEmpty() || parsedSlot.isEmpty()) {
            // Unknown kinds or slots are skipped rather than rejected.
            return Optional.empty();
        }
        CosmeticKind kind = parsedKind.get();
        CosmeticSlot slot = parsedSlot.get();
        // Kind and slot compatibility is decided by CosmeticSlot.accepts.
        if (!slot.accepts(kind)) {
            throw NetworkException.contract("cosmetic kind does not match its slot");
        }
        // Each item needs between 1 and 8 assets.
        if (raw.assets() == null || raw.assets().isEmpty() || raw.assets().size() > MAX_ASSETS_PER_ITEM) {
            throw NetworkException.contract("cosmetic has an invalid asset manifest");
        }
        // An EnumMap keyed by role allows at most one asset per role. put returning an earlier
        // value is how a duplicate is detected.
        Map<AssetRole, AssetDescriptor> assets = new EnumMap<>(AssetRole.class);
        for (WireDtos.AssetResponse rawAsset : raw.assets()) {
            AssetDescriptor asset = asset(rawAsset);
            if (assets.put(asset.role(), asset) != null) {
                throw NetworkException.contract("cosmetic contains a duplicate asset role");
            }
        }
        // The asset rules by kind are these. Accessories need both a texture and a model. Capes
        // and elytra need a texture. Only accessories may carry a model.
        if (kind == CosmeticKind.ACCESSORY && (!assets.containsKey(AssetRole.TEXTURE)
                || !assets.containsKey(AssetRole.MODEL))) {
            throw NetworkException.contract("accessory requires texture and model assets");
        }
        if ((kind == CosmeticKind.CAPE || kind == CosmeticKind.ELYTRA)
                && !assets.containsKey(AssetRole.TEXTURE)) {
            throw NetworkException.contract("cape and elytra cosmetics require a texture asset");
        }
        if (kind != CosmeticKind.ACCESSORY && assets.containsKey(AssetRole.MODEL)) {
            throw NetworkException.contract("only accessories may contain model assets");
        }
        // A catalog item's revision must be at least 1, while player state accepts 0.
        if (raw.revision() < 1L) {
            throw NetworkException.contract("cosmetic revision is invalid");
        }
        // Null metadata counts as an empty object. The author is then absent and every option
        // takes its default.
        JsonObject metadata = raw.metadata() == null ? new JsonObject() : raw.metadata();
        return Optional.of(new CatalogItem(id, name, optionalText(metadata, "author", 128, "cosmetic author"),
                kind, slot, assets, options(kind, metadata), raw.revision(),
                instant(raw.updatedAt(), "cosmetic updated_at")));
    }

    public PlayerAppearance player(WireDtos.PlayerStateResponse raw) {
        if (raw == null || raw.loadout() == null || raw.revision() < 0L) {
            throw NetworkException.contract("backend returned an invalid player state");
        }
        UUID playerId = canonicalUuid(raw.playerId(), "player_id");
        // A missing name becomes the empty string, which is allowed. A non-empty name must be 1 to
        // 16 word characters.
        String playerName = raw.playerName() == null ? "" : raw.playerName();
        if (!playerName.isEmpty() && !PLAYER_NAME.matcher(playerName).matches()) {
            throw NetworkException.contract("player name is invalid");
        }
        Map<CosmeticSlot, String> loadout = new EnumMap<>(CosmeticSlot.class);
        for (Map.Entry<String, String> entry : raw.loadout().entrySet()) {
            // The cosmetic id is checked before the slot is resolved. A bad id under an unknown
            // slot key still throws.
            String cosmeticId = cosmeticId(entry.getValue());
            // Unknown slots are ignored; a duplicate known slot is rejected.
            Optional<CosmeticSlot> slot = CosmeticSlot.fromWire(entry.getKey());
            // This throws when two wire keys resolve to the same known slot.
            if (slot.isPresent() && loadout.put(slot.get(), cosmeticId) != null) {
                throw NetworkException.contract("player loadout contains a duplicate slot");
            }
        }
        // Null entitlements give an empty set. Entitlements are normalized first, so differently
        // cased copies of one id count as duplicates.
        Set<String> entitlements = new HashSet<>();
        if (raw.entitlements() != null) {
            for (String entitlement : raw.entitlements()) {
                if (!entitlements.add(cosmeticId(entitlement))) {
                    throw NetworkException.contract("player entitlements contain a duplicate cosmetic id");
                }
            }
        }
        return new PlayerAppearance(playerId, playerName, loadout, entitlements, raw.revision(),
                instant(raw.updatedAt(), "player updated_at"));
    }

    /**
     * Trims and lowercases, then matches ITEM_ID. For example, " Red.Cape " becomes "red.cape".
     * Null becomes empty and fails the pattern.
     */
    public String cosmeticId(String raw) {
        String result = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!ITEM_ID.matcher(result).matches()) {
            throw NetworkException.contract("cosmetic id is invalid");
        }
        return result;
    }

    /**
     * The input is lowercased, parsed, and accepted only if UUID.toString reproduces it exactly.
     * This rejects the short forms that UUID.fromString tolerates, such as unpadded groups. A null
     * input becomes empty, and fromString throws the IllegalArgumentException that is rewrapped
     * below.
     */
    public UUID canonicalUuid(String raw, String field) {
        try {
            String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            UUID result = UUID.fromString(normalized);
            if (!result.toString().equals(normalized)) {
                throw new IllegalArgumentException("non-canonical UUID");
            }
            return result;
        } catch (IllegalArgumentException exception) {
            throw NetworkException.contract(field + " is not a canonical UUID", exception);
        }
    }

    /**
     * Accepts up to 256 characters with no ISO control characters.
     */
    public boolean validEtag(String value) {
        if (value == null || value.length() > 256) return false;
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return false;
        }
        return true;
    }

    /**
     * Blank or null input returns the fallback. Otherwise control characters become spaces and the
     * output stops at 256 chars; for example "a\nb" becomes "a b".
     */
    public String safeText(String raw, String fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        StringBuilder result = new StringBuilder(Math.min(raw.length(), 256));
        for (int index = 0; index < raw.length() && result.length() < 256; index++) {
            char character = raw.charAt(index);
            result.append(Character.isISOControl(character) ? ' ' : character);
        }
        return result.toString();
    }

    private AssetDescriptor asset(WireDtos.AssetResponse raw) {
        // The declared size must be between 1 byte and 8 MiB. The hash must be 64 hex digits in
        // either case, and it is stored as received.
        if (raw == null || raw.bytes() < 1L || raw.bytes() > MAX_ASSET_BYTES || raw.sha256() == null
                || !SHA256.matcher(raw.sha256()).matches()) {
            throw NetworkException.contract("cosmetic asset manifest is invalid");
        }
        AssetRole role;
        try {
            role = AssetRole.fromWire(raw.role());
        } catch (IllegalArgumentException exception) {
            throw NetworkException.contract("asset role is invalid", exception);
        }
        // The content type is trimmed and lowercased before it is compared, so "Image/PNG "
        // passes. Roles other than texture, thumbnail and model get no content type check.
        String contentType = raw.contentType() == null ? "" : raw.contentType().trim().toLowerCase(Locale.ROOT);
        if ((role == AssetRole.TEXTURE || role == AssetRole.THUMBNAIL)
                && !"image/png".equals(contentType) && !"image/webp".equals(contentType)) {
            throw NetworkException.contract("texture and thumbnail assets must be images");
        }
        if (role == AssetRole.MODEL && !"application/json".equals(contentType)) {
            throw NetworkException.contract("model asset must be a Minecraft JSON model");
        }
        // The asset URL is checked separately by EndpointPolicy.asset.
        return new AssetDescriptor(role, EndpointPolicy.asset(raw.url()), raw.sha256(), contentType, raw.bytes());
    }

    private CosmeticOptions options(CosmeticKind kind, JsonObject metadata) {
        JsonObject value = metadata == null ? new JsonObject() : metadata;
        // A fresh set is built on each call so the accessory keys never leak into the shared
        // constant. Any key outside the set rejects the whole item.
        Set<String> allowed = new HashSet<>(COMMON_METADATA);
        if (kind == CosmeticKind.ACCESSORY) {
            allowed.addAll(Set.of("attachment", "offset", "mirrored", "flags"));
        }
        for (String field : value.keySet()) {
            if (!allowed.contains(field)) {
                throw NetworkException.contract("cosmetic metadata contains an unsupported field");
            }
        }
        // frames defaults to 1 within 1 to 256, and ticks_per_frame defaults to 1 within 1 to 120.
        // Both apply to every kind.
        int frames = optionalInteger(value, "frames", 1, 1, 256);
        int ticksPerFrame = optionalInteger(value, "ticks_per_frame", 1, 1, 120);
        if (kind != CosmeticKind.ACCESSORY) {
            return CosmeticOptions.image(frames, ticksPerFrame);
        }
        CosmeticOptions.Attachment attachment;
        try {
            // The attachment is required for accessories. It is missing, not a string, or rejected
            // by fromWire all end in the same contract error.
            attachment = CosmeticOptions.Attachment.fromWire(requiredString(value, "attachment"));
        } catch (IllegalArgumentException exception) {
            throw NetworkException.contract("accessory attachment metadata is invalid", exception);
        }
        CosmeticOptions.Offset offset = offset(value.get("offset"));
        // mirrored defaults to false. flags defaults to 0 and must lie between 0 and 127.
        return CosmeticOptions.accessory(frames, ticksPerFrame, attachment, offset,
                optionalBoolean(value, "mirrored", false), optionalInteger(value, "flags", 0, 0, 127));
    }

    /**
     * An absent offset is ZERO. Otherwise it must be an array of exactly three numbers. Any
     * IllegalArgumentException from the Offset constructor is rewrapped as a contract error.
     */
    private static CosmeticOptions.Offset offset(JsonElement element) {
        if (element == null) return CosmeticOptions.Offset.ZERO;
        if (!element.isJsonArray()) throw NetworkException.contract("accessory offset metadata is invalid");
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) throw NetworkException.contract("accessory offset metadata is invalid");
        List<Double> values = new ArrayList<>(3);
        for (JsonElement value : array) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw NetworkException.contract("accessory offset metadata is invalid");
            }
            values.add(value.getAsDouble());
        }
        try {
            return new CosmeticOptions.Offset(values.get(0), values.get(1), values.get(2));
        } catch (IllegalArgumentException exception) {
            throw NetworkException.contract("accessory offset metadata is invalid", exception);
        }
    }

    /**
     * Numbers are read as doubles and must be finite and whole. For example 2.0 gives 2, 2.5 is
     * rejected, and 300 for frames is above 256. The range check runs before the cast, so the cast
     * cannot overflow.
     */
    private static int optionalInteger(JsonObject value, String field, int defaultValue, int min, int max) {
        JsonElement element = value.get(field);
        if (element == null) return defaultValue;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw NetworkException.contract("cosmetic numeric metadata is invalid");
        }
        double number = element.getAsDouble();
        if (!Double.isFinite(number) || number != Math.rint(number) || number < min || number > max) {
            throw NetworkException.contract("cosmetic numeric metadata is outside its allowed range");
        }
        return (int) number;
    }

    /**
     * Only a JSON boolean is accepted; the string "true" is rejected.
     */
    private static boolean optionalBoolean(JsonObject value, String field, boolean defaultValue) {
        JsonElement element = value.get(field);
        if (element == null) return defaultValue;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw NetworkException.contract("cosmetic boolean metadata is invalid");
        }
        return element.getAsBoolean();
    }

    private static String requiredString(JsonObject value, String field) {
        JsonElement element = value.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw NetworkException.contract("cosmetic metadata is missing " + field);
        }
        return element.getAsString();
    }

    /**
     * An absent field gives empty, but a present field must be a non-blank string. Its trimmed
     * form must fit the byte limit and contain no control code points.
     */
    private static Optional<String> optionalText(JsonObject value, String field, int maximumBytes, String context) {
        JsonElement element = value.get(field);
        if (element == null) return Optional.empty();
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw NetworkException.contract(context + " is invalid");
        }
        String result = requiredText(element.getAsString(), maximumBytes, context);
        if (result.codePoints().anyMatch(Character::isISOControl)) {
            throw NetworkException.contract(context + " is invalid");
        }
        return Optional.of(result);
    }

    /**
     * Instant.parse requires ISO-8601 UTC form. Null input raises NullPointerException, which is
     * caught here with parse errors.
     */
    private static Instant instant(String raw, String field) {
        try {
            return Instant.parse(raw);
        } catch (DateTimeParseException | NullPointerException exception) {
            throw NetworkException.contract(field + " is invalid", exception);
        }
    }

    /**
     * The limit counts UTF-8 bytes, not characters. An 80-byte name fits 80 ASCII letters but only
     * 40 two-byte characters.
     */
    private static String requiredText(String raw, int maximumBytes, String field) {
        String result = raw == null ? "" : raw.trim();
        if (result.isEmpty() || utf8Bytes(result) > maximumBytes) {
            throw NetworkException.contract(field + " is invalid");
        }
        return result;
    }

    private static int utf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }
}
