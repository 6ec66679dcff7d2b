/*
 * Starts the Spring Boot application and registers every MyBatis mapper interface in the report
 * mapper package as a bean.
 */
package com.ralmedex;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("com.ralmedex.report.mapper")
public class ReportApplication {
	public static void main(String[] args) {
		SpringApplication.run(ReportApplication.class, args);
	}
}
