/*
 * Fabric client entry point that installs the shared cosmetic client when the client initializes.
 */
package nn.nexora.cosmetic.client;

import net.fabricmc.api.ClientModInitializer;

public final class NexoraCosmeticClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        CosmeticClient.getInstance().install();
    }
}
