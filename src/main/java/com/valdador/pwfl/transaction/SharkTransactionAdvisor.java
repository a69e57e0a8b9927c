/*
 * Spring AOP advisor that pairs a pointcut on SharkTransactional methods with an interceptor
 * routing each call through SharkTransactionManager.execute. The call then joins the engine
 * transaction bound to the thread, or runs in a new one that is committed or rolled back around
 * it.
 */
package com.valdador.pwfl.transaction;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Role;
import org.springframework.stereotype.Component;

/**
 * Runs the bean methods marked {@link SharkTransactional} through {@link SharkTransactionManager#execute}. An
 * infrastructure advisor, so that the auto-proxy creator of the annotation-driven transactions applies it.
 */
@Component
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class SharkTransactionAdvisor extends AbstractPointcutAdvisor {

    /**
     * AbstractPointcutAdvisor is serializable, hence the version id.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Pointcut getPointcut() {
        // Matches methods that carry the annotation themselves; the annotation on a class alone
        // does not match.
        return AnnotationMatchingPointcut.forMethodAnnotation(SharkTransactional.class);
    }

    @Override
    public Advice getAdvice() {
        return new MethodInterceptor() {
            @Override
            public Object invoke(final MethodInvocation invocation) throws Throwable {
                // The invocation is wrapped as a Callable so that execute can commit or roll back
                // around it.
                return SharkTransactionManager.execute(() -> {
                    try {
                        return invocation.proceed();
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        };
    }
}
