/*
 * Application base that a concrete app subclasses to supply its FileRules. onCreate installs those
 * rules, then starts logging, the cache manager and the Fresco image pipeline, in that order.
 */
package com.taltezo.msgcleanerlib;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

public abstract class ConfiguredApplication extends ApplicationBase {
    protected abstract FileRules createVariant();

    /**
     * Sets up Fresco with downsampling and buffer-backed memory chunks.
     */
    private final void initTelemetry() {
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this);
        builder.setDownsampleEnabled(true);
        builder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        Fresco.initialize(this, builder.build());
    }

    @Override // android.app.Application
    public void onCreate() {
        // The variant is installed first, so anything that reads VariantHolder later in startup
        // sees the subclass's rules and not DefaultVariant.
        VariantHolder.INSTANCE.setVariant(createVariant());
        super.onCreate();
        SafeLogger.INSTANCE.init(this);
        AppCacheManager.Companion.getInstance().init(this);
        initTelemetry();
    }
}
