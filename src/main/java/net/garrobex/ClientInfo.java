/*
 * Immutable value that pairs a client type with Android client details, either of which may be
 * null. Instances come only from the nested Builder, and equality and hashing cover both fields,
 * so equal values hash alike.
 */
package net.garrobex;

final class ClientInfo extends AbstractClientInfo {
    private final ClientType clientType;
    private final AndroidClientInfo androidClientInfo;

    @Override
    public AndroidClientInfo getAndroidClientInfo() {
        return androidClientInfo;
    }

    @Override
    public ClientType getClientType() {
        return clientType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any AbstractClientInfo and compares through its getters; each field matches when
        // both sides are null or when equals returns true.
        if (obj instanceof AbstractClientInfo) {
            AbstractClientInfo clientInfo = (AbstractClientInfo) obj;
            ClientType type = this.clientType;
            if (type != null ? type.equals(clientInfo.getClientType()) : clientInfo.getClientType() == null) {
                AndroidClientInfo androidInfo = this.androidClientInfo;
                if (androidInfo == null) {
                    if (clientInfo.getAndroidClientInfo() == null) {
                        return true;
                    }
                } else if (androidInfo.equals(clientInfo.getAndroidClientInfo())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        ClientType type = this.clientType;
        int i = 0;
        // Seeds with the type's hash, or 0 for null, mixed by XOR and multiplication with 1000003,
        // then XORs in the Android info's hash, again 0 for null.
        int hashCode = ((type == null ? 0 : type.hashCode()) ^ 1000003) * 1000003;
        AndroidClientInfo androidInfo = this.androidClientInfo;
        if (androidInfo != null) {
            i = androidInfo.hashCode();
        }
        return hashCode ^ i;
    }

    @Override
    public String toString() {
        // Null fields print as the text null.
        return "ClientInfo{clientType=" + this.clientType + ", androidClientInfo=" + this.androidClientInfo + "}";
    }

    private ClientInfo(ClientType clientType, AndroidClientInfo androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }

    /**
     * Collects both fields through chained setters; unset fields stay null, and each build call
     * creates a new instance from the current values.
     */
    static final class Builder extends AbstractClientInfo.Builder {
        private AndroidClientInfo androidClientInfo;
        private ClientType clientType;

        Builder() {
        }

        @Override
        public AbstractClientInfo.Builder setAndroidClientInfo(AndroidClientInfo androidClientInfo) {
            this.androidClientInfo = androidClientInfo;
            return this;
        }

        @Override
        public AbstractClientInfo.Builder setClientType(ClientType clientType) {
            this.clientType = clientType;
            return this;
        }

        @Override
        public AbstractClientInfo build() {
            return new ClientInfo(this.clientType, this.androidClientInfo);
        }
    }

}
