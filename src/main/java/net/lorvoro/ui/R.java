package net.lorvoro.ui;

public final class R {
    private R() {}
}
