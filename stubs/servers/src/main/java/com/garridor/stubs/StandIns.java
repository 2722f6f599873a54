package com.garridor.stubs;

import java.io.File;
import java.nio.file.Path;

/**
 * Starts every stand-in on the ports that the program's application.yml names: RocketMQ's name
 * server on 9876 and broker on 10911, Baidu on 8081, OSS on 8082, ECI on 8083. Files live under
 * the folder given as the first argument (default ./stand-ins).
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args.length > 0 ? args[0] : "stand-ins").toAbsolutePath();
        new RocketMQLauncher(9876, 10911, root.resolve("rocketmq").toFile());
        new BaiduServer(root.resolve("baidu"), "YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_BAIDU_APP_KEY", "YOUR_BAIDU_SECRET_KEY").start(8081);
        new OssServer(root.resolve("oss"), "stand-in-key").start(8082);
        new EciServer(1).start(8083);
        System.out.println("stand-ins ready under " + root + File.separator);
    }
}
