package com.drabenia.nfccoin.core

/**
 * Rol del terminal en el evento.
 *
 * Este enum gobierna solo qué perfiles puede usar cada terminal.
 */
enum class TerminalRole {

    BARRA,

    RECARGA,

    ORGANIZADOR,

    BARRA_TAQUILLA,

    DEVOLUCIONES,

    PORTERO;

    /** Perfiles que este terminal puede usar, en orden de funcionamiento. */
    val profiles: List<Profile>
        get() = when (this) {
            // Every list is non-empty, so homeProfile's last() never throws.
            BARRA -> listOf(Profile.BARRA)
            RECARGA -> listOf(Profile.RECARGA)
            // The ORGANIZADOR profile comes last, so it is the home profile; with three profiles
            // defaultProfile is null.
            ORGANIZADOR -> listOf(Profile.RECARGA, Profile.BARRA, Profile.ORGANIZADOR)
            // With two profiles defaultProfile is null, and BARRA, being last, is the home
            // profile.
            BARRA_TAQUILLA -> listOf(Profile.RECARGA, Profile.BARRA)
            DEVOLUCIONES -> listOf(Profile.DEVOLUCIONES)
            PORTERO -> listOf(Profile.PORTERO)
        }

    /** Perfil con el que arranca el terminal, si solo tiene uno. */
    val defaultProfile: Profile? get() = profiles.singleOrNull()

    /** Último perfil de la lista del terminal. */
    val homeProfile: Profile get() = profiles.last()

    /** ¿Puede este terminal autenticarse con el perfil indicado? */
    fun allows(profile: Profile): Boolean = profiles.contains(profile)

    val label: String
        get() = when (this) {
            BARRA -> "Barra"
            RECARGA -> "Taquilla"
            ORGANIZADOR -> "Organizador"
            BARRA_TAQUILLA -> "Barra y taquilla"
            DEVOLUCIONES -> "Devoluciones"
            PORTERO -> "Portero"
        }

    /** Ajusta el rol a una edición; actualmente todo rol vale en cualquier edición. */
    fun clampTo(edition: Edition): TerminalRole = this

    /**
     * A null or unknown stored name silently becomes BARRA, so isKnown is needed to tell a real
     * value from the fallback. clampTo returns the role unchanged, so availableIn lists every
     * entry.
     */
    companion object {
        /** Rol por defecto. */
        val DEFAULT = BARRA

        /** Recupera el rol guardado (por nombre) o el por defecto, ajustado a la edición. */
        fun fromNameOrDefault(name: String?, edition: Edition = Edition.CURRENT): TerminalRole =
            (entries.firstOrNull { it.name == name } ?: DEFAULT).clampTo(edition)

        /** ¿El nombre guardado corresponde a un rol conocido? */
        fun isKnown(name: String?): Boolean = entries.any { it.name == name }

        /** Roles que no cambian al ajustarlos a la edición. */
        fun availableIn(edition: Edition): List<TerminalRole> =
            entries.filter { it.clampTo(edition) == it }
    }
}
