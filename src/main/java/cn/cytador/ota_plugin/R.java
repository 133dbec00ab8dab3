package cn.cytador.ota_plugin;

public final class R {
    private R() {
    }
}
