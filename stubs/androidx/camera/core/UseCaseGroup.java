// Stand-in for CameraX (not served on any registry here; the camera is a device).
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class UseCaseGroup {
    private final List<UseCase> useCases;
    private final List<CameraEffect> effects;

    private UseCaseGroup(List<UseCase> useCases, List<CameraEffect> effects) {
        this.useCases = useCases;
        this.effects = effects;
    }

    public List<UseCase> getUseCases() { return useCases; }

    public List<CameraEffect> getEffects() { return effects; }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();
        private final List<CameraEffect> effects = new ArrayList<>();

        public Builder addUseCase(UseCase u) { useCases.add(u); return this; }

        public Builder addEffect(CameraEffect e) { effects.add(e); return this; }

        /**
         * Unlike CameraX, whose build rejects a group with no use cases, this stub accepts an
         * empty one.
         */
        public UseCaseGroup build() { return new UseCaseGroup(useCases, effects); }
    }
}
