package br.com.cymera.crianca.block

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * O servico de acessibilidade do bloqueio de tela. O relatorio de saude confere se o usuario o
 * ligou nas configuracoes; ele nao reage a eventos.
 */
class BlockAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit
}
