/*
 * Holds a list of items; fromList wraps a list in ClientConfigImpl, and createDefault builds from
 * EncoderConfig.CONFIG through chained W4.d_2 calls.
 */
package net.garrobex;

import java.util.List;

public abstract class ClientConfig {

    public static ClientConfig fromList(List list) {
        return new ClientConfigImpl(list);
    }

    public static U4.a_2 createDefault() {
        return new W4.d_2()
                .j(EncoderConfig.CONFIG)
                .k(true)
                .i();
    }

    public abstract List getItems();

}
