/*
 * A StyleVisitor that merges each visited variant's parameters into the shared ConfigBuilder. It
 * returns true for every variant it visits.
 */
package com.apptimize;

class SdkParametersCollector extends StyleVisitor
{

    SdkParametersCollector(SdkParametersLoader loader, ConfigBuilder configBuilder)
    {
        this.loader = loader;
        builder = configBuilder;
        if (Logger.traceFlag)
            SdkParametersLoader.guard++;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        int guard = SdkParametersLoader.guard;
        builder.merge(variant.getParameters());
        if (guard != 0)
            Logger.traceFlag = !Logger.traceFlag;
        return true;
    }

    final ConfigBuilder builder;
    final SdkParametersLoader loader;
}
