package xdcl.gradle.reaction

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade

import xdcl.conventions.JavaNames
import xdcl.eval.QName

/**
 * Loads generated facades by convention and projects them from their static `from` method.
 *
 * A block's facade class is found by name: the qname's leading parts joined with `.`, followed by
 * the last part translated through [JavaNames]. No import or registry is needed.
 *
 * A qname with no facade on the classpath has nothing to bind and yields `null`.
 */
class ReflectiveFacadeBinder(
    private val providers: ProviderFactory,
    private val classLoader: ClassLoader = ReflectiveFacadeBinder::class.java.classLoader,
) : FacadeBinder {
    /** qname -> the facade class, or the shared sentinel [NO_FACADE] when none is on the classpath. */
    private val facadeClasses = ConcurrentHashMap<QName, Class<*>>()

    /** facade class -> its static `from(ConfigurationNode, ProviderFactory)`. */
    private val fromHandles = ConcurrentHashMap<Class<*>, Method>()

    override fun facadeClassFor(qname: QName): Class<out Facade>? {
        // The negative result is memoised too instead of re-scanning the classpath each time.
        val cls = facadeClasses.getOrPut(qname) { lookup(qname) }
        return if (cls === NO_FACADE) null else @Suppress("UNCHECKED_CAST") (cls as Class<out Facade>)
    }

    /** The facade class on the classpath for [qname], or [NO_FACADE] when there is none. */
    private fun lookup(qname: QName): Class<*> {
        val cls = try {
            // Passing false loads the class without running its static initializers; they run only
            // when `from` is first invoked.
            Class.forName(facadeFqn(qname), false, classLoader)
        } catch (e: ClassNotFoundException) {
            return NO_FACADE
        }
        // A class found under that name that is not a Facade counts as absent and is memoised as
        // such.
        return if (Facade::class.java.isAssignableFrom(cls)) cls else NO_FACADE
    }

    /**
     * The generated facade's fully-qualified name: the qname's leading parts joined with `.` as they
     * are, followed by the last part translated by [JavaNames.javaName]. A single-part qname yields
     * just the translated name.
     */
    private fun facadeFqn(qname: QName): String {
        val simple = JavaNames.javaName(qname.last)
        if (qname.parts.size == 1) return simple
        // For parts [a, b, c] this yields "a.b." followed by javaName(c).
        return qname.parts.dropLast(1).joinToString(separator = ".", postfix = ".$simple")
    }

    override fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade {
        // getMethod sees only public methods and throws NoSuchMethodException when `from` is
        // absent, in which case nothing is cached.
        val from = fromHandles.getOrPut(facadeClass) {
            facadeClass.getMethod("from", ConfigurationNode::class.java, ProviderFactory::class.java).apply {
                // trySetAccessible returns false instead of throwing when access cannot be
                // granted.
                trySetAccessible()
            }
        }
        // The null receiver works because `from` is static; its own exceptions surface wrapped in
        // InvocationTargetException.
        return from.invoke(null, node, providers) as Facade
    }
}

/** Cached "no facade on the classpath" marker; stored in place of a null because `ConcurrentHashMap`
 *  forbids null values, so a miss is memoised too. Never escapes — callers get `null`. */
private val NO_FACADE: Class<*> = Facade::class.java
