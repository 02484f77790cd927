package com.drabenia.nfccoin.core

/**
 * Decisiones puras sobre el acceso a los perfiles: el perfil con el que arranca la app, el
 * rol con el que entra cada operador, y los limites en que ese acceso puede PERDERSE.
 */
object AccessGate {

    /**
     * Perfil con el que entra una operadora: su rol propio recortado al alcance del
     * dispositivo.
     */
    fun profileFor(
        terminalRole: TerminalRole,
        operatorRole: TerminalRole?,
        edition: Edition = Edition.CURRENT,
    ): Profile? {
        // Both the device role and the operator role are clamped to the edition, so neither can
        // reach a profile the edition lacks.
        val scopedTerminal = terminalRole.clampTo(edition)
        // Without an operator role, the device role decides the profile.
        val target = (operatorRole ?: scopedTerminal).clampTo(edition)
        // The role's own home profile wins whenever the device allows it. Otherwise a fallback is
        // searched.
        return if (scopedTerminal.allows(target.homeProfile)) {
            target.homeProfile
        } else {                                               // el terminal no permite el perfil propio del rol
            // Returns null when the device allows none of the role's profiles.
            target.profiles.lastOrNull(scopedTerminal::allows) // ultimo perfil del rol que el terminal permite
        }
    }

    /**
     * Perfil con el que arranca la app. `null` exige identificacion: hay operadoras
     * registradas y ninguna caja abierta.
     */
    fun startingProfile(
        role: TerminalRole,
        edition: Edition,
        hasOperators: Boolean,
        hasOpenShift: Boolean,
    ): Profile? = if (requiresIdentification(hasOperators, hasOpenShift)) {
        // Null asks for identification first, so no profile is chosen yet.
        null
    } else {
        role.clampTo(edition).homeProfile
    }

    /**
     * Sin rol propio la operadora puede entrar en cualquier perfil; con rol, solo en los
     * que ese rol (recortado a la edicion) permite.
     */
    fun operatorMayEnter(operatorRole: TerminalRole?, profile: Profile, edition: Edition = Edition.CURRENT): Boolean =
        operatorRole?.clampTo(edition)?.allows(profile) ?: true

    /**
     * Solo quien edita la base de datos retira a un operador en caliente, y nunca a la
     * propia operadora en sesion. Sin operadora en sesion (`actorId == null`) tambien puede.
     */
    fun mayRetireOperator(profile: Profile?, actorId: Long?, targetId: Long): Boolean =
        profile != null && profile.canEditProducts && (actorId == null || actorId != targetId)

    /** La operadora de la caja abierta sigue registrada (o no hay operadora o lista). */
    fun operatorStillValid(openOperatorId: Long?, operatorIds: List<Long>): Boolean =
        openOperatorId == null || operatorIds.isEmpty() || openOperatorId in operatorIds

    /** Hace falta operadora si hay alguien registrado y nadie apuntado a la caja. */
    fun requiresIdentification(hasOperators: Boolean, hasOpenShift: Boolean): Boolean = hasOperators && !hasOpenShift
}
