package br.com.cymera.crianca.responsavel;

import java.util.concurrent.ThreadFactory;

public final class ServiceThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        // The same thread VigiaResponsavelService's executor makes: named gk-vigia-resp and a
        // daemon, so it never holds the process alive on its own.
        Thread thread = new Thread(runnable, "gk-vigia-resp");
        thread.setDaemon(true);
        return thread;

    }
}
