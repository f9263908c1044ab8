#!/usr/bin/env bash
# Runs the updater tools on folders made for the purpose under /tmp (README: "Updater tools").
# Needs `mvn -B -ntp package -DskipTests` first. Usage: tools/updater-demo.sh [update|fsmeta|unpack|toolkit]
set -eu
cd "$(dirname "$0")/.."
CP=$PWD/target/classes:$PWD/target/lib/*
case "${1:-update}" in
update)
    U=/tmp/upd; rm -rf $U; mkdir -p $U/inst/lib $U/b/updates/lib $U/b/config-updates $U/b/com/talrotro/shared/fsmeta $U/b/com/jalvelio/backup5/updater $U/jars
    echo old >$U/inst/lib/app.txt; echo old >$U/inst/lib/obsolete.txt; printf 'service.name=svc\nold.key=1\n' >$U/inst/service.properties; echo '{"address":"127.0.0.1","port":45999}' >$U/inst/webserver.json
    printf 'shared.program.data.dir=%s\ngroup=%s\ntags=os_linux,arch_x64,pkg_deb,startup_initd\n' $U/data $(id -gn) >$U/inst/setup.properties
    echo new >$U/b/updates/lib/app.txt; printf 'new.key=2\n' >$U/b/config-updates/service.properties; echo conf >$U/b/config-updates/extra.conf
    echo '{"location":[{"name":"install","pattern":["lib/obsolete.txt"]}]}' >$U/b/com/jalvelio/backup5/updater/deletelist.json
    echo '{"location":[{"name":"install","pattern":[{"type":"file","glob":"lib/*.txt","posix":{"owner":"'$(id -un)'","group":"${GROUP}","mode":"rw-r-----"}}]}]}' >$U/b/com/talrotro/shared/fsmeta/fsmeta.json
    printf 'Updater-Bundle-Type: Client\n' >$U/mf; jar cfm $U/jars/update1.jar $U/mf -C $U/b .
    BACKUPPRO_SERVICE_STOP_COMMAND="touch $U/stopped" BACKUPPRO_SERVICE_START_COMMAND="touch $U/started" java -cp "$U/jars/update1.jar:$CP" com.jalvelio.backup5.updater.Unpacker $U/inst $U/jars
    ls -l $U/stopped $U/started $U/inst $U/inst/lib; cat $U/inst/service.properties $U/data/logs/Update_*.log
    ;;
fsmeta)
    F=/tmp/fsm; rm -rf $F; mkdir -p $F/inst/bin; echo '#!/bin/sh' >$F/inst/bin/run.sh; chmod 600 $F/inst/bin/run.sh
    echo '{"location":[{"name":"install","pattern":[{"type":"file","glob":"bin/*.sh","posix":{"owner":"'$(id -un)'","group":"'$(id -gn)'","mode":"rwxr-x---"}}]}]}' >$F/fsmeta.json
    java -cp "$CP" com.jalvelio.backup5.updater.fsmetaapply.FsMetaApplicator $F/inst $F/fsmeta.json; ls -l $F/inst/bin
    ;;
unpack)
    J=/tmp/unp; rm -rf $J; mkdir -p $J/b/updates $J/jre/jre17/bin; echo '#!/bin/sh' >$J/jre/jre17/bin/java; tar -C $J/jre -cf - jre17 | xz --format=lzma >$J/b/updates/jre.tar.lzma
    echo JreArchiveName=jre.tar.lzma >$J/b/updates/info.properties; echo hello >$J/b/updates/readme.txt; printf 'Updater-Bundle-Type: JRE\n' >$J/mf; jar cfm $J/update1.jar $J/mf -C $J/b .
    (cd $J && java -cp "$CP" com.jalvelio.backup5.updater.activity.UnpackJarsActivity); find $J/install-dir/updates.tmp
    ;;
toolkit)
    java -cp "$CP" com.jalvelio.backup5.updater.win.WindowsUpdateToolkit /tmp
    ;;
esac
