package net.lorvoro.shared;

public final class R {
    private R() {}
}
