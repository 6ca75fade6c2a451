final class DeviceSettings {
    // flags byte of the matched /id.ent record
    public static void apply(int flags) {
        GameBase.ignoreVisibility = (flags & 1) != 0;
    }
}
