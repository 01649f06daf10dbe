/*
 * Loads database settings from db.properties on the classpath once, when the class loads.
 * getConnection opens a new JDBC connection from those settings on every call, and closeAll
 * releases whatever a query used.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class DBUtils {
	//数据库连接配置，见db.properties
	private static final Properties props = new Properties();

	static{
		try(InputStream in = DBUtils.class.getResourceAsStream("/db.properties")){
			props.load(in);
		}catch(IOException e){
			// Loading fails with ExceptionInInitializerError, so any later use of DBUtils throws
			// instead of running without settings.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Connection getConnection(){
		try{
			return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
		}catch(SQLException e){
			// Wrapping the SQLException in an unchecked exception spares callers a throws clause.
			throw new RuntimeException(e);
		}
	}

	public static void closeAll(Connection conn,PreparedStatement ps,ResultSet rs){
		try{
			// Closes in the reverse of opening order and skips null arguments, as in test4, which
			// has no result set.
			if(rs!=null) rs.close();
			if(ps!=null) ps.close();
			if(conn!=null) conn.close();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
}
