package nn.nexora.cosmetic.client.network.http;

import java.util.Map;
import java.util.Objects;

import nn.nexora.cosmetic.client.model.CatalogItem;

/** One catalog answer; a 304 gives no items and {@code notModified} true. */
public record CatalogPage(Map<String, CatalogItem> items, String etag, boolean notModified) {
    public CatalogPage {
        items = Map.copyOf(Objects.requireNonNull(items, "items"));
    }
}
