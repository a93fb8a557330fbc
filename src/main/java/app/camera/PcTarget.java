package app.camera;

import java.util.List;
import java.util.Objects;

public final class PcTarget {
    public static final kotlin.text.Regex ipv4Pattern = new kotlin.text.Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$");
    public final String key;
    public final String name;
    public final String pin;
    public final List hosts;
    public final int port;

    public PcTarget(String name, List hosts, int port, String key, String pin) {
        this.name = name;
        this.hosts = hosts;
        this.port = port;
        this.key = key;
        this.pin = pin;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PcTarget)) {
            return false;
        }
        PcTarget pcTarget = (PcTarget) obj;
        return Objects.equals(this.name, pcTarget.name) && Objects.equals(this.hosts, pcTarget.hosts) && this.port == pcTarget.port && Objects.equals(this.key, pcTarget.key) && Objects.equals(this.pin, pcTarget.pin);
    }

    public final int hashCode() {
        int hashCode = (Integer.hashCode(this.port) + ((this.hosts.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31;
        String key = this.key;
        int hashCode2 = (hashCode + (key == null ? 0 : key.hashCode())) * 31;
        String pin = this.pin;
        return hashCode2 + (pin != null ? pin.hashCode() : 0);
    }

    public final String toString() {
        return "Pc(name=" + this.name + ", hosts=" + this.hosts + ", port=" + this.port + ", key=" + this.key + ", pin=" + this.pin + ")";
    }
}
