/*
 * Tests ReflectiveFacadeBinder against fixture classes declared in this package: App is shaped
 * like a generated facade, Plain does not implement Facade, and Bare is a Facade without from.
 * Qualified names under xdcl.gradle.reaction are expected to resolve to these classes.
 */
package xdcl.gradle.reaction

import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import xdcl.eval.QName

/** A generated facade as the code generator writes it, for the block `xdcl.gradle.reaction.app`. */
class App(val node: ConfigurationNode, val providers: ProviderFactory) : Facade {
    companion object {
        @JvmStatic
        fun from(node: ConfigurationNode, providers: ProviderFactory) = App(node, providers)
    }
}

/** Bound by name but no Facade. */
class Plain

/** A Facade without `from`. */
class Bare : Facade

class ReflectiveFacadeBinderTest {
    /**
     * ProjectBuilder supplies a real ProviderFactory from a test project.
     */
    private val providers = ProjectBuilder.builder().build().providers
    private val binder = ReflectiveFacadeBinder(providers)
    private fun qname(last: String) = QName(listOf("xdcl", "gradle", "reaction", last))

    @Test
    fun `facadeClassFor binds a qname to its facade class by convention`() {
        assertEquals(App::class.java, binder.facadeClassFor(qname("app")))
        assertNull(binder.facadeClassFor(qname("missing")))
        // Plain matches by name but does not implement Facade, so the expected result is null.
        assertNull(binder.facadeClassFor(qname("plain")))
    }

    @Test
    fun `project builds the facade through its static from`() {
        val node = object : ConfigurationNode {}
        val facade = binder.project(binder.facadeClassFor(qname("app"))!!, node) as App
        assertSame(node, facade.node)
        assertSame(providers, facade.providers)
        // Bare has no static from, so projecting it is expected to fail with
        // NoSuchMethodException.
        assertThrows<NoSuchMethodException> { binder.project(Bare::class.java, node) }
    }
}
