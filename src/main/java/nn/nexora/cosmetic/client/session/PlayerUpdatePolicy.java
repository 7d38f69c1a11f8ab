package nn.nexora.cosmetic.client.session;

import nn.nexora.cosmetic.client.model.PlayerAppearance;

/// Shared authority rules for remote player appearance updates.
final class PlayerUpdatePolicy {
    private PlayerUpdatePolicy() {
    }

    /// A newer revision always replaces the current state. Complete state for the current revision
    /// replaces it only when it differs; an identical revision is otherwise ignored.
    static boolean shouldReplace(PlayerAppearance current,
                                 PlayerAppearance candidate,
                                 boolean candidateIsComplete) {
        // A missing current state is always replaced, so the first update for a player is accepted
        // whatever its revision.
        if (current == null) {
            return true;
        }
        if (candidate.revision() > current.revision()) {
            return true;
        }
        // Older revisions never replace. Partial updates at the same revision are ignored even
        // when they differ.
        return candidateIsComplete
                && candidate.revision() == current.revision()
                && !candidate.equals(current);
    }
}
