package com.taltezo.msgcleanerlib;

public abstract class ConfiguredApplication extends ApplicationBase {
    protected abstract FileRules createVariant();

    private final void initTelemetry() {
        d.b.i.e.h_2.b_2 builder = d.b.i.e.h_2.b(this);
        builder.a(true);
        d.b.f.b.a.c_2.a(this, builder.a());
    }

    @Override // android.app.Application
    public void onCreate() {
        // The variant is set before super.onCreate, so later initialisation already sees it.
        VariantHolder.INSTANCE.setVariant(createVariant());
        super.onCreate();
        Diagnostics.DiagnosticsLogger.INSTANCE.init(this);
        AppCacheManager.Companion.getInstance().init(this);
        initTelemetry();
    }
}
