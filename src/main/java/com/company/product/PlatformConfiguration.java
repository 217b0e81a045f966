/*
 * Builds the Spring context that the tests and the example start: scanning the product package
 * finds the beans, the data source takes its connection settings from database.properties, and the
 * session factory built on that data source feeds the Hibernate transaction manager. Spring orders
 * the three beans by their method parameters: data source, then session factory, then transaction
 * manager.
 */
package com.company.product;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * The platform services' Spring context: its beans, the PostgreSQL data source from
 * {@code database.properties} and Hibernate with its transaction manager.
 */
@Configuration
@ComponentScan("com.company.product")
@PropertySource("classpath:database.properties")
public class PlatformConfiguration {

  @Bean
  public DataSource dataSource(@Value("${db.url}") String url, @Value("${db.user}") String user,
    @Value("${db.password}") String password) {
    // DriverManagerDataSource opens a fresh JDBC connection for each request, with no pooling.
    return new DriverManagerDataSource(url, user, password);
  }

  @Bean
  public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
    LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
    factory.setDataSource(dataSource);
    // Only entity classes in this package, such as Event, are mapped.
    factory.setPackagesToScan("com.company.product.services.event.core.model");
    Properties properties = new Properties();
    properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
    // With update, Hibernate alters the schema at startup to match the mapped entities, adding
    // missing tables and columns.
    properties.setProperty("hibernate.hbm2ddl.auto", "update");
    factory.setHibernateProperties(properties);
    return factory;
  }

  @Bean
  public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
    return new HibernateTransactionManager(sessionFactory);
  }
}
