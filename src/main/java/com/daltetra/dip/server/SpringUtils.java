/*
 * Spring calls setApplicationContext on this bean, which stores the context and publishes the bean
 * in a static field. getInstance and getBean read that field afterwards.
 */
package com.daltetra.dip.server;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the Spring context, for code that is not itself created by Spring. Works once
 * the context holding this bean has been refreshed.
 */
public class SpringUtils implements ApplicationContextAware {
    /**
     * Null until Spring sets the context, so getBean before then fails with a
     * NullPointerException.
     */
    private static SpringUtils instance;
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // If more than one context holds this bean, the last one set wins.
        instance = this;
    }

    public static SpringUtils getInstance() {
        return instance;
    }

    public static <T> T getBean(Class<T> clazz) {
        return instance.applicationContext.getBean(clazz);
    }

    /** Injects the @Autowired fields of an object created with new. */
    public void autowire(Object bean) {
        // Only injects into the existing object; the object is not registered in the context.
        applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }
}
