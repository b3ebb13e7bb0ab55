/*
 * zza builds a new single-thread executor whose thread comes from AssetPackThreadFactory, passes
 * it to z_2.a, then returns it.
 */
package app.assetpack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k4.A_2;
import k4.z_2;

public final class AssetPackExecutorFactory implements A_2 {
    @Override
    public final Object zza() {
        ExecutorService executor = Executors.newSingleThreadExecutor(AssetPackThreadFactory.instance);
        z_2.a(executor);
        return executor;
    }
}
