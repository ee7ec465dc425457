package hydraulic.factory.tasks.impl

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.javaField

/**
 * The default dependencies of [task]: the non-null values of its fields that hold a [BuildTask].
 */
class AutoDependencies(task: BuildTask) :
    TaskDependencies(task.dependencyHandles().mapNotNull { (_, _, field) -> field.get(task) as BuildTask? })

/**
 * One entry per field of this task, its superclasses' included, whose declared type is a [BuildTask]: the
 * declared class, whether the Kotlin property is nullable (an optional dependency) and the accessible field.
 */
internal fun BuildTask.dependencyHandles(): List<Triple<Class<*>, Boolean, Field>> =
    generateSequence<Class<*>>(javaClass) { it.superclass }.flatMap { clazz ->
        val nullable = try {
            // Maps each Java field to whether its Kotlin property is nullable. Fields without a
            // property count as non-null.
            clazz.kotlin.declaredMemberProperties.associate { it.javaField to it.returnType.isMarkedNullable }
        } catch (e: UnsupportedOperationException) {
            // Synthetic classes, such as lambdas, have no Kotlin properties to read.
            emptyMap()
        }
        clazz.declaredFields.filter {
            // Synthetic fields, such as an inner class's reference to its outer object, and static
            // fields are not dependencies.
            BuildTask::class.java.isAssignableFrom(it.type) && !it.isSynthetic && !Modifier.isStatic(it.modifiers)
        }.map { field ->
            field.isAccessible = true
            Triple(field.type, nullable[field] ?: false, field)
        }
    }.toList()
