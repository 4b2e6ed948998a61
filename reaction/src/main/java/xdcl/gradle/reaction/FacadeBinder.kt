package xdcl.gradle.reaction

import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade

import xdcl.eval.QName

/** Binds a configuration block to its generated facade. */
interface FacadeBinder {
    /** The facade class of the block named [qname], or `null` when there is none. */
    fun facadeClassFor(qname: QName): Class<out Facade>?

    /** The facade of [facadeClass] projected from [node]. */
    fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade
}
