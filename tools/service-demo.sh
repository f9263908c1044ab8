#!/usr/bin/env bash
# Runs the agent service from an install folder inside the checkout, target/install (README: "Service").
# Needs `mvn -B -ntp package -DskipTests` first. The web API's port is printed in the log and kept in
# target/install/config/a5backup.properties (service.rpc-server.localhost.port).
set -eu
cd "$(dirname "$0")/.."
CHECKOUT=$PWD; INST=$CHECKOUT/target/install
mkdir -p $INST/config $INST/data $INST/userdata $INST/brand
# The logs go to the shared data folder's logs (data/logs), where /info reports them.
cat > $INST/setup.properties <<PROPS
config.dir=$INST/config
shared.program.data.dir=$INST/data
per.user.program.data.dir=$INST/userdata
PROPS
# The names the installer gives the system service (GET/PUT /service/settings; kept once the service has written it)
[ -f $INST/config/service.properties ] || cat > $INST/config/service.properties <<PROPS
service.name=backuppro
service.displayname=Backup Agent
PROPS
cat > $INST/brand/brand.properties <<PROPS
brandId=1
brandName=Backup Agent
brandLongName=Backup Agent
brandVersion=1
brandCompatibilityVersion=1
contactEmail=support@localhost
replyToEmail=noreply@localhost
homePage=http://localhost/
PROPS
# LinuxSystemService reads the host name from HOSTNAME, which shells set but don't always export; /info needs it.
export HOSTNAME=${HOSTNAME:-$(hostname)}
cd $INST && exec java -Dcom.talrotro.datastore.lib=$CHECKOUT/target/datastore-lib -Djava.library.path=$CHECKOUT/target/native \
    -cp "$CHECKOUT/target/backup-agent-1.0-SNAPSHOT.jar:$CHECKOUT/target/lib/*" com.jalvelio.agentservice.Start "$@"
