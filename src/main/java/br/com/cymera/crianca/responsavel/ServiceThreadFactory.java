package br.com.cymera.crianca.responsavel;

import java.util.concurrent.ThreadFactory;

public final class ServiceThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        // Every thread comes from VigiaResponsavelService.criarThread, so any pool using this
        // factory gets the setup it applies.
        return VigiaResponsavelService.criarThread(runnable);

    }
}
