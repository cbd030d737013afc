/*
 * Holds the Spring context in a static field once Spring calls setApplicationContext on this bean,
 * so getBean works only after that.
 */
package com.tordelin.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文,供Quartz或new创建的对象获取Bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * 已注入的Bean直接返回,否则从上下文按名称获取
     */
    public static Object getBean(String name, Object bean) {
        // Lets a caller pass its own field on every call; once the field holds the bean, no
        // context lookup happens.
        return bean != null ? bean : context.getBean(name);
    }
}
